/*
 * Holds one task line's counted total with its keys and scan events, and derives the remaining
 * quantity and a LineState by comparing counted with line.expectedQty.
 */
package ru.obrizo.collector.task

import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.TaskLineEntity

/**
 * Набранное по строке.
 * EPS — допуск на погрешность суммирования double в сравнениях LESS/MORE.
 */
data class LineTally(
    val line: TaskLineEntity,
    val counted: Double,
    val uncountedPacks: Int,
    val keys: List<LineKey>,           // все ключи строки
    /** сканы из журнала. */
    val events: List<ScanEventEntity> = emptyList(),
    val others: Double = 0.0,
    val noKm: Double = 0.0,
    val warnings: Int = 0,
) {
    /**
     * Clamped at zero, so an overcount gives 0 rather than a negative: expected 10, counted 12
     * gives 0.
     */
    val remaining: Double get() = (line.expectedQty - counted).coerceAtLeast(0.0)

    val state: LineState
        get() = when {
            // Uncounted packs alone move the line out of NOT_STARTED.
            counted == 0.0 && uncountedPacks == 0 -> LineState.NOT_STARTED
            counted < line.expectedQty - EPS -> LineState.LESS
            counted > line.expectedQty + EPS -> LineState.MORE
            else -> LineState.EXACT
        }

    val hasKeys: Boolean get() = keys.isNotEmpty()

    private companion object { const val EPS = 1e-9 }
}
