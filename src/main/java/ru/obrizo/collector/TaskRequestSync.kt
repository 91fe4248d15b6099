/*
 * Wraps requestSync in a no-argument lambda for use as a callback.
 */
package ru.obrizo.collector

internal fun CollectorViewModel.requestSyncTask(): Function0<Unit> = { requestSync() }
