/*
 * Wraps toast in a single-string lambda for use as a message callback.
 */
package ru.obrizo.collector

internal fun CollectorViewModel.toastTask(): Function1<String, Unit> = { message -> toast(message) }
