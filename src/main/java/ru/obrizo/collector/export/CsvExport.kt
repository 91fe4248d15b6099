/*
 * Turns scan events into two semicolon-separated CSV texts: a per-event log and a grouped summary.
 * Both pass through csv, which prepends a BOM, quotes each cell via quote and ends every row with
 * CRLF. The code and raw cells go through escapeControl first, so group separators and other
 * control bytes appear as visible \xNN text instead of breaking rows. The object keeps no state
 * apart from the UTC formatter and the header list.
 */
package ru.obrizo.collector.export

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.ScanKind

// CSV export: ';' separator, BOM, CRLF, technical columns
// (raw + event_id) reconcilable against the input bytes.
object CsvExport {
    /**
     * Prints instants in UTC with a trailing Z, matching the scanned_at_utc column name.
     */
    private val utc: DateTimeFormatter =
        DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC)

    /**
     * The order here must match the cell order built in events, since rows are written
     * positionally and neither padded nor checked.
     */
    val EVENTS_HEADER: List<String> = listOf(
        "scanned_at_utc", "session", "location", "kind", "gtin", "serial", "sscc",
        "cis", "code", "has_crypto_tail", "gs_restored", "quantity", "duplicate",
        "voided", "source", "symbology", "device", "error", "raw", "event_id",
    )

    fun events(sessionName: String, events: List<ScanEventEntity>): String {
        val rows = events.map { e ->
            listOf(
                utc.format(Instant.ofEpochMilli(e.scannedAt)),
                sessionName,
                e.location ?: "",
                e.kind,
                e.gtin ?: "",
                e.serial ?: "",
                e.sscc ?: "",
                e.cis ?: "",
                escapeControl(e.canonical ?: e.barcode ?: ""),
                flag(e.hasCryptoTail),
                flag(e.reconstructed),
                e.quantity.toString(),
                flag(e.duplicate),
                flag(e.voidedAt != null),
                e.source,
                e.symbology ?: "",
                e.device,
                e.error ?: "",
                escapeControl(e.raw),
                e.id,
            )
        }
        return csv(EVENTS_HEADER, rows)
    }

    fun summary(events: List<ScanEventEntity>): String {
        // Voided events are dropped before any grouping, so a voided scan counts in no summary
        // row.
        val active = events.filter { it.voidedAt == null }
        // Rows come out in the group order km, barcode, aggregate, invalid, with keys sorted
        // inside each group. For example, UNIT scans with CIS X, X and Y under GTIN G give one row
        // km;G;2, because repeated CIS are removed before counting. Events whose cis is null
        // collapse into one. Barcode rows key on gtin, or on the barcode when gtin is null, and
        // sum quantities rather than counting scans.
        val rows = mutableListOf<List<String>>()
        // КМ: unique ЧЗ units
        active.filter { it.kind == ScanKind.UNIT.code }
            .distinctBy { it.cis }
            .groupingBy { it.gtin.orEmpty() }.eachCount()
            .toSortedMap()
            .forEach { (gtin, qty) -> rows += listOf("km", gtin, qty.toString()) }
        // BARCODE
        active.filter { it.kind == ScanKind.BARCODE.code }
            .groupBy { it.gtin ?: it.barcode.orEmpty() }
            .toSortedMap()
            .forEach { (code, group) -> rows += listOf("barcode", code, group.sumOf { it.quantity }.toString()) }
        // AGGREGATE
        active.filter { it.kind == ScanKind.AGGREGATE.code }
            .distinctBy { it.sscc }
            .sortedBy { it.sscc }
            .forEach { rows += listOf("aggregate", it.sscc.orEmpty(), "1") }
        // INVALID events are only counted, giving one row with an empty key that is left out when
        // there are none.
        val invalid = active.count { it.kind == ScanKind.INVALID.code }
        if (invalid > 0) rows += listOf("invalid", "", invalid.toString())
        return csv(listOf("group", "key", "quantity"), rows)
    }

    // Visualize control characters for the CSV: \x1D and other <0x20, DEL and '\' → \xNN.
    fun escapeControl(s: String): String = buildString {
        for (ch in s) {
            val c = ch.code
            // The backslash is escaped too, so a literal backslash becomes \x5C and can't be
            // mistaken for an escape sequence. For example, GS (0x1D) is written as \x1D.
            if (c < 0x20 || c == 0x7F || ch == '\\') append(String.format("\\x%02X", c))
            else append(ch)
        }
    }

    private fun flag(b: Boolean): String = if (b) "1" else "0"

    /**
     * The header and every row get the same quoting and CRLF endings.
     */
    private fun csv(header: List<String>, rows: List<List<String>>): String = buildString {
        append('\uFEFF') // BOM for Russian Excel
        append(header.joinToString(";") { quote(it) }).append("\r\n")
        rows.forEach { r -> append(r.joinToString(";") { quote(it) }).append("\r\n") }
    }

    private fun quote(s: String): String {
        // A cell is wrapped in quotes only if it holds the separator, a quote or a line break, and
        // inner quotes are doubled, so a"b becomes "a""b".
        val needs = s.any { it == ';' || it == '"' || it == '\n' || it == '\r' }
        return if (needs) "\"" + s.replace("\"", "\"\"") + "\"" else s
    }
}
