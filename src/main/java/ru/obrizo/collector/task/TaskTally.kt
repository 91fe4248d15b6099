package ru.obrizo.collector.task

import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.ScanKind
import ru.obrizo.collector.data.TaskBindingEntity
import ru.obrizo.collector.data.TaskKeyEntity
import ru.obrizo.collector.data.TaskLineEntity
import ru.obrizo.collector.data.TaskPickedCisEntity
import ru.obrizo.markingcode.PackLevel
import ru.obrizo.markingcode.packLevelOfGtin

/**
 * Tally of a task's scan log: per-line progress, scans matching no line,
 * aggregate and invalid counts.
 *
 *   - fact   = picked quantity + UNIT units + pack×units_per_pack (or plain quantity).
 *   - marked = BARCODE units of a marked line.
 */
data class TaskTally(
    /** lines in task order; `.sorted` gives the tile order. */
    val lines: List<LineTally>,
    /** live scans whose key resolves to no line. */
    val unknown: List<UnknownTally>,
    /** AGGREGATE scans — never counted as units. */
    val aggregates: Int,
    /** INVALID scans. */
    val invalid: Int,
    /** CIS of live UNIT scans, deduplicated. */
    val scannedCis: Set<String>,
    val resolver: KeyResolver,
    /** shipment mode: an under-filled line sorts with the not-started ones. */
    val shipment: Boolean = false,
    /** CIS already picked for the task; UNIT scans of these are not counted again. */
    val pickedByOthers: Set<String> = emptySet(),
    /** live events carrying a warning code, newest first. */
    val warnings: List<ScanEventEntity> = emptyList(),
) {
    fun line(no: Int): LineTally? = lines.firstOrNull { it.line.lineNo == no }

    /**
     * An empty task is never fully keyed, and likewise never allDone.
     */
    val allLinesKeyed: Boolean get() = lines.isNotEmpty() && lines.all { it.hasKeys }

    val linesDone: Int get() = lines.count { it.state == LineState.EXACT }

    /** every line exact. */
    val allDone: Boolean get() = lines.isNotEmpty() && linesDone == lines.size

    /** tile order: not-started → in progress → done, tie by line_no. */
    val sorted: List<LineTally>
        get() = lines.sortedWith(compareBy({ rank(it.state) }, { it.line.lineNo }))

    private fun rank(state: LineState): Int = when (state) {
        LineState.NOT_STARTED -> 0
        // shipment: under-filled ranks with not-started
        LineState.LESS -> if (shipment) 0 else 1
        // LESS and MORE share rank 1 outside shipment mode, so they interleave by line number.
        LineState.MORE -> 1
        LineState.EXACT -> 2
    }

    /** tile hint: unkeyed lines, not-started first. */
    fun tileCandidates(limit: Int = 3): List<LineTally> =
        lines.filter { !it.hasKeys }
            .sortedWith(compareBy({ it.state != LineState.NOT_STARTED }, { it.line.lineNo }))
            .take(limit)

    companion object {
        fun build(
            lines: List<TaskLineEntity>,
            serverKeys: List<TaskKeyEntity>,
            bindings: List<TaskBindingEntity>,
            events: List<ScanEventEntity>,
            picked: List<TaskPickedCisEntity> = emptyList(),
            shipment: Boolean = false,
        ): TaskTally {
            data class Acc(
                var units: Double = 0.0,
                var packs: Int = 0,
                var display: String = "",
                var last: Long = 0L,
                val events: MutableList<ScanEventEntity> = ArrayList(),
            )

            val r = KeyResolver(lines, serverKeys, bindings)

            // each picked CIS adds one to its line's picked quantity
            val pickedCis = picked.map { it.cis }.toSet()
            // With duplicate line numbers the last index wins, so all matches go to that line.
            val indexByLineNo = lines.withIndex().associate { it.value.lineNo to it.index }
            val pickedByLine = DoubleArray(lines.size)
            // A picked CIS whose line number is not in the task is ignored. Two picked CIS plus a
            // pickedBarcodesQty of 3 gives a picked quantity of 5.
            for (p in picked) { indexByLineNo[p.lineNo]?.let { pickedByLine[it] += 1.0 } }
            for ((i, line) in lines.withIndex()) pickedByLine[i] += line.pickedBarcodesQty
            // picked quantity counts as fact too
            val unitsByLine = DoubleArray(lines.size) { pickedByLine[it] }
            val packsByLine = IntArray(lines.size)
            val matchesByLine = Array(lines.size) { mutableListOf<ScanEventEntity>() }
            val markedByLine = DoubleArray(lines.size)
            val warningsByLine = IntArray(lines.size)
            // Insertion order keeps ties in first-scan order after the stable sort by last scan
            // time.
            val unknown = linkedMapOf<String, Acc>()
            val unitCis = HashSet<String>()
            var aggregates = 0
            var invalid = 0

            for (e in events) {
                // voided scans don't count
                if (e.voidedAt != null) continue
                when (e.kind) {
                    // AGGREGATE and INVALID scans are counted before the key check, so they count
                    // even without an item key.
                    ScanKind.AGGREGATE.code -> { aggregates++; continue }
                    ScanKind.INVALID.code -> { invalid++; continue }
                }
                // Other scans without an item key are dropped and do not appear among the unknown
                // scans either.
                val key = e.itemKey ?: continue
                // a repeated UNIT CIS counts once
                val cis = e.cis
                // The CIS is added to the dedup set before the picked check, so a picked CIS still
                // lands in scannedCis and any repeat of it stops here. A UNIT scan with no CIS is
                // never counted.
                if (e.kind == ScanKind.UNIT.code && (cis == null || !unitCis.add(cis))) continue
                // UNIT scans of already picked CIS are skipped
                if (e.kind == ScanKind.UNIT.code && cis != null && cis in pickedCis) continue
                val resolved = r.resolve(key)
                // UNIT → one unit; otherwise quantity × units per pack,
                // whole boxes when the pack size is unknown, else plain quantity.
                val isUnit = e.kind == ScanKind.UNIT.code
                val units: Double
                val packs: Int
                when {
                    isUnit -> { units = 1.0; packs = 0 }
                    // Three scans' worth of quantity at 12 units per pack gives 36 units, e.g.
                    // quantity 3 × 12.
                    resolved?.unitsPerPack != null -> { units = e.quantity * resolved.unitsPerPack; packs = 0 }
                    // With the pack size unknown, a box scan adds whole packs and no units, so it
                    // raises packs but not fact.
                    isPack(key) -> { units = 0.0; packs = e.quantity }
                    else -> { units = e.quantity.toDouble(); packs = 0 }
                }
                val idx = resolved?.let { indexByLineNo[it.lineNo] }
                if (idx != null) {
                    unitsByLine[idx] += units
                    packsByLine[idx] += packs
                    matchesByLine[idx].add(e)
                    // Marked fact takes only BARCODE scans, so UNIT and pack scans on a marked
                    // line leave it unchanged.
                    if (e.kind == ScanKind.BARCODE.code && lines[idx].marked) markedByLine[idx] += units
                    // warnings per line
                    if (e.warningCode != null) warningsByLine[idx]++
                } else {
                    val acc = unknown.getOrPut(key) { Acc() }
                    acc.units += units
                    acc.packs += packs
                    // Display is taken from the last event in list order, which need not be the
                    // newest by scan time.
                    acc.display = e.barcode ?: e.gtin ?: key
                    acc.last = maxOf(acc.last, e.scannedAt)
                    acc.events += e
                }
            }

            val lineTallies = lines.mapIndexed { i, line ->
                LineTally(
                    line = line,
                    counted = unitsByLine[i],
                    others = pickedByLine[i],
                    uncountedPacks = packsByLine[i],
                    keys = r.keysOf(line.lineNo),
                    events = matchesByLine[i].sortedByDescending { it.scannedAt },
                    noKm = markedByLine[i],
                    warnings = warningsByLine[i],
                )
            }
            // notInOrder is set only in shipment mode when the task has lines and every line has
            // keys.
            val allKeyed = lineTallies.isNotEmpty() && lineTallies.all { it.hasKeys }

            return TaskTally(
                lines = lineTallies,
                unknown = unknown.map { (key, a) ->
                    UnknownTally(
                        key = key,
                        display = a.display,
                        units = a.units,
                        packs = a.packs,
                        lastScannedAt = a.last,
                        events = a.events.sortedByDescending { it.scannedAt },
                        notInOrder = shipment && allKeyed,
                    )
                }.sortedByDescending { it.lastScannedAt },
                aggregates = aggregates,
                invalid = invalid,
                scannedCis = unitCis,
                resolver = r,
                shipment = shipment,
                pickedByOthers = pickedCis,
                warnings = events.filter { it.voidedAt == null && it.warningCode != null }
                    .sortedByDescending { it.scannedAt },
            )
        }

        /** true for a box-level GTIN. */
        fun isPack(key: String): Boolean = packLevelOfGtin(key) == PackLevel.BOX
    }
}
