/*
 * Checks TaskTally.build. It sums each line's scans, using keys, events and picked codes, into a
 * counted amount and a LineState, and collects whatever matched no line. Bindings are left empty
 * here and the shipment flag stays at its default.
 */
package ru.obrizo.collector.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.TaskKeyEntity
import ru.obrizo.collector.data.TaskLineEntity
import ru.obrizo.collector.data.TaskPickedCisEntity
import ru.obrizo.markingcode.TestCodes.EAN13
import ru.obrizo.markingcode.TestCodes.GTIN
import ru.obrizo.markingcode.TestCodes.GTIN_BOX
import ru.obrizo.markingcode.TestCodes.SSCC
import ru.obrizo.markingcode.TestCodes.cis
import ru.obrizo.markingcode.TestCodes.km

class TaskTallyTest {
    private fun tally(
        lines: List<TaskLineEntity>,
        keys: List<TaskKeyEntity>,
        vararg events: ScanEventEntity,
        picked: List<TaskPickedCisEntity> = emptyList(),
    ) = TaskTally.build(lines, keys, emptyList(), events.toList(), picked)

    @Test fun kmCountsOncePerCisAndVoidedScansNotAtAll() {
        val t = tally(
            listOf(line(1, 3.0)), listOf(key(1, GTIN)),
            event(km()), event(km()), event(km("Q2"), voidedAt = 5), event(km("Q3")),
        )
        // The two scans of km() share one CIS and count once, the voided Q2 counts not at all, and
        // Q3 counts once. That is 2 of 3, so LESS.
        assertEquals(2.0, t.line(1)!!.counted, 0.0)
        assertEquals(LineState.LESS, t.line(1)!!.state)
        assertEquals(setOf(cis(), cis("Q3")), t.scannedCis)
    }

    @Test fun packKeyCountsQuantityTimesUnitsPerPack() {
        val t = tally(listOf(line(1, 24.0)), listOf(key(1, GTIN_BOX, unitsPerPack = 12.0)), event(GTIN_BOX, qty = 2))
        // 2 packs × 12 units per pack = 24, which equals the expected 24.
        assertEquals(24.0, t.line(1)!!.counted, 0.0)
        assertEquals(LineState.EXACT, t.line(1)!!.state)
    }

    @Test fun boxGtinWithoutPackSizeCountsPacksNotUnits() {
        val l = tally(listOf(line(1, 24.0)), listOf(key(1, GTIN_BOX)), event(GTIN_BOX, qty = 2)).line(1)!!
        // Without a pack size, the box GTIN adds no units; the 2 packs are only reported as
        // uncounted.
        assertEquals(0.0, l.counted, 0.0)
        assertEquals(2, l.uncountedPacks)
        assertEquals(LineState.LESS, l.state)
    }

    @Test fun pickedQuantityCountsAndPickedKmIsNotCountedAgain() {
        val t = tally(
            listOf(line(1, 3.0, pickedQty = 1.0)), listOf(key(1, GTIN)),
            event(km()), event(km("Q3")),
            picked = listOf(TaskPickedCisEntity(TID, 1, cis())),
        )
        // others is the picked quantity 1 plus the one picked CIS, giving 2.
        assertEquals(2.0, t.line(1)!!.others, 0.0)
        // km() was already picked and adds nothing; Q3 adds 1 to the 2 from others, giving 3.
        assertEquals(3.0, t.line(1)!!.counted, 0.0)
    }

    @Test fun taskIsDoneWhenEveryLineIsExact() {
        val lines = listOf(line(1, 1.0), line(2, 1.0))
        val keys = listOf(key(1, GTIN), key(2, "0$EAN13"))
        val done = tally(lines, keys, event(km()), event(EAN13))
        assertTrue(done.allDone)
        val over = tally(lines, keys, event(km()), event(EAN13), event(EAN13))
        assertEquals(LineState.MORE, over.line(2)!!.state)
        assertEquals(1, over.linesDone)
        assertFalse(over.allDone)
    }

    @Test fun scansMatchingNoLineAreGroupedAsUnknown() {
        val t = tally(
            listOf(line(1, 1.0)), listOf(key(1, GTIN)),
            event("ART-7"), event("ART-7", qty = 3, at = 2), event("00$SSCC"), event("01${GTIN}21ABC\u001d99X"),
        )
        assertEquals(listOf("ART-7" to 4.0), t.unknown.map { it.key to it.units })
        assertEquals(1, t.aggregates)
        assertEquals(1, t.invalid)
        assertEquals(LineState.NOT_STARTED, t.line(1)!!.state)
    }
}
