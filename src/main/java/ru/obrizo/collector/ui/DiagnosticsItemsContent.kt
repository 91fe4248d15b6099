/*
 * Draws the diagnostic scan at the given index as one lazy-list row, with no tap handling; the
 * scope argument goes unused.
 */
package ru.obrizo.collector.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.obrizo.collector.DiagnosticScan

class DiagnosticsItemsContent(
    private val items: List<DiagnosticScan>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        DiagnosticRow(items[index])
    }
}
