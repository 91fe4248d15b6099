/*
 * Sealed set of input events: a scan with raw text, source, nullable symbology and a typed flag
 * defaulting to false, an undo, a quantity or a line number.
 */
package ru.obrizo.collector

import ru.obrizo.collector.data.ScanSource

/**
 * Входящее событие: скан, отмена, количество или номер строки.
 */
sealed interface Incoming {
    data class ScanIn(
        val raw: String,
        val source: ScanSource,
        val symbology: String?,
        val typed: Boolean = false,
    ) : Incoming
    data object Undo : Incoming
    data class Quantity(val n: Int) : Incoming
    data class LineNo(val n: Int) : Incoming
}
