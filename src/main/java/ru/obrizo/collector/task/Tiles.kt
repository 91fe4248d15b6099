/*
 * Line tallies grouped under one key with its display text.
 */
package ru.obrizo.collector.task

data class Tiles(val key: String, val display: String, val lines: List<LineTally>)
