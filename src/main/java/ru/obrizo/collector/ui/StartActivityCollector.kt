/*
 * A flow collector that starts each emitted intent as an activity; any exception from the start
 * escapes emit and ends collection.
 */
package ru.obrizo.collector.ui

import android.content.Context
import android.content.Intent

import kotlinx.coroutines.flow.FlowCollector

internal class StartActivityCollector(
    private val context: Context,
) : FlowCollector<Intent> {
    override suspend fun emit(value: Intent) {
        context.startActivity(value)
    }
}
