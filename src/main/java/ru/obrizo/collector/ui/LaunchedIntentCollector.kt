/*
 * A flow collector that launches each emitted intent as an activity; the scope is held but never
 * used.
 */
package ru.obrizo.collector.ui

import android.content.Context
import android.content.Intent
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class LaunchedIntentCollector(
    private val scope: CoroutineScope,
    private val context: Context,
) : FlowCollector<Intent> {
    override suspend fun emit(value: Intent) {
        // Failures are logged as warnings, so collection keeps going.
        runCatching { context.startActivity(value) }
            .onFailure { error -> Log.w("Update", "start: $error") }
    }
}
