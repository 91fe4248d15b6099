/*
 * Holds one scan for diagnostics: its source, raw text, nullable symbology and a nullable Scan.
 */
package ru.obrizo.collector

import ru.obrizo.collector.data.ScanSource
import ru.obrizo.markingcode.Scan

data class DiagnosticScan(
    val source: ScanSource,
    val raw: String,
    val symbology: String?,
    val scan: Scan?,
)
