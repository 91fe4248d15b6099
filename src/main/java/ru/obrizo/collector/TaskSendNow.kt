/*
 * Wraps sendNow in a no-argument lambda for use as a callback.
 */
package ru.obrizo.collector

internal fun CollectorViewModel.sendNowTask(): Function0<Unit> = { sendNow() }
