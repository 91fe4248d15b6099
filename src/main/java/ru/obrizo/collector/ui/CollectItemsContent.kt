/*
 * Draws one lazy-list row per scan event; tapping a row stores that event in the shared selection
 * state.
 */
package ru.obrizo.collector.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.obrizo.collector.data.ScanEventEntity

class CollectItemsContent(
    private val items: List<ScanEventEntity>,
    private val selectedState: MutableState<ScanEventEntity?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items; scope goes unused.
        val event = items[index]
        EventRow(event) {
            selectedState.value = event
        }
    }
}
