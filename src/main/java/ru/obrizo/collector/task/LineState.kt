/*
 * Progress of a task line against its expected quantity.
 */
package ru.obrizo.collector.task

enum class LineState { NOT_STARTED, LESS, EXACT, MORE }
