/*
 * Checks TaskScanLogic.decide, which turns one scan into a TaskDecision. The decision is one of:
 * record the scan with an outcome (and possibly a line and a binding), focus a line, open another
 * task, or show a message. Each case builds a TaskTally from the fixture lines and keys plus the
 * given events, picks and bindings. It then decides using the task's focused line and pending key.
 */
package ru.obrizo.collector.task

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.TaskBindingEntity
import ru.obrizo.collector.data.TaskPickedCisEntity
import ru.obrizo.collector.task.TaskDecision.Outcome
import ru.obrizo.markingcode.Scan
import ru.obrizo.markingcode.SheetQr
import ru.obrizo.markingcode.TestCodes.EAN13
import ru.obrizo.markingcode.TestCodes.GTIN
import ru.obrizo.markingcode.TestCodes.SSCC
import ru.obrizo.markingcode.TestCodes.cis
import ru.obrizo.markingcode.TestCodes.km

class TaskScanLogicTest {
    // Line 1: marked, keyed by GTIN; line 2 keyed by the EAN; line 3 has no key. KM already scanned.
    private val lines = listOf(line(1, 2.0, marked = true), line(2, 1.0), line(3, 5.0))
    private val keys = listOf(key(1, GTIN), key(2, "0$EAN13"))

    /** Runs the scan as TaskController.onScan joins sheet QR, classification and tally. */
    private fun decide(
        raw: String,
        shipment: Boolean = false,
        focus: Int? = null,
        pending: String? = null,
        events: List<ScanEventEntity> = listOf(event(km())),
        picked: List<TaskPickedCisEntity> = emptyList(),
        bindings: List<TaskBindingEntity> = emptyList(),
    ): TaskDecision {
        // Sheet QR codes are tried first. A malformed sheet still counts as a sheet and is passed
        // on with a null parse; only non-sheet input is classified.
        val isSheet = SheetQr.isSheet(raw)
        return TaskScanLogic.decide(
            if (isSheet) SheetQr.parse(raw) else null, isSheet, if (isSheet) null else Scan.classify(raw),
            TaskScanState(TID, focus, pending), TaskTally.build(lines, keys, bindings, events, picked, shipment),
        )
    }

    private fun record(o: Outcome, lineNo: Int? = null, bind: Boolean = false) = TaskDecision.Record(o, lineNo, bind)

    @Test fun knownKeyIsRecordedOnItsLine() {
        assertEquals(record(Outcome.KNOWN, 1), decide(km("XyZ123")))
    }

    @Test fun unknownBarcodeBindsToFocusedLineWithoutKeys() {
        val d = decide("ART-7", focus = 3)
        assertEquals(record(Outcome.BOUND_TO_FOCUS, 3, bind = true), d)
        assertEquals("focus", TaskScanLogic.bindingSource(d))
    }

    @Test fun unknownBarcodeStaysUnknownWhenFocusedLineHasKeys() {
        assertEquals(record(Outcome.UNKNOWN), decide("ART-7", focus = 2))
    }

    @Test fun kmScannedBeforeIsRepeat() {
        assertEquals(record(Outcome.REPEAT), decide(km()))
    }

    @Test fun kmPickedOnAnotherDeviceIsRepeatOtherBeforeRepeat() {
        // The CIS was also scanned here, yet a pick from another device takes precedence.
        assertEquals(record(Outcome.REPEAT_OTHER), decide(km(), picked = listOf(TaskPickedCisEntity(TID, 1, cis()))))
    }

    @Test fun fullLineIsOverOnlyInShipment() {
        val full = listOf(event(EAN13))
        assertEquals(record(Outcome.OVER, 2), decide(EAN13, shipment = true, events = full))
        assertEquals(record(Outcome.KNOWN, 2), decide(EAN13, events = full))
    }

    @Test fun barcodeOnMarkedShipmentLineNeedsKm() {
        // The EAN-13 form of GTIN resolves to line 1, which has 1 of 2 counted; line 2 is not marked.
        assertEquals(record(Outcome.NEEDS_KM, 1), decide(GTIN.drop(1), shipment = true))
        assertEquals(record(Outcome.KNOWN, 2), decide(EAN13, shipment = true))
    }

    @Test fun unknownKeyInShipmentIsNotInOrderOnceEveryLineIsKeyed() {
        assertEquals(record(Outcome.NOT_IN_ORDER), decide("ART-7", shipment = true, bindings = listOf(binding(3, "ART-9"))))
        assertEquals(record(Outcome.UNKNOWN), decide("ART-7", shipment = true))
    }

    @Test fun ssccIsBox() {
        assertEquals(record(Outcome.BOX), decide("00$SSCC"))
    }

    @Test fun brokenKmIsInvalid() {
        // The AI 99 after the GS makes the code invalid rather than an unknown barcode.
        assertEquals(record(Outcome.INVALID), decide("01${GTIN}21ABC\u001d99X"))
    }

    @Test fun sheetOfAnotherTaskIsRejectedOrOpened() {
        val other = "11111111-2222-3333-4444-555555555555"
        // A line sheet from another task is rejected, while that task's own sheet opens it.
        assertEquals("Это лист другого задания", (decide("MKE:L:$other:1") as TaskDecision.Reject).title)
        assertEquals(TaskDecision.OpenTask(other), decide("MKE:T:$other"))
    }

    @Test fun sheetOfThisTaskFocusesLineWithPendingKey() {
        val d = decide("MKE:L:$TID:3", pending = "ART-7")
        assertEquals(TaskDecision.Focus(3, "ART-7"), d)
        assertEquals("sheet", TaskScanLogic.bindingSource(d))
        assertEquals("Строки 9 нет в задании", (decide("MKE:L:$TID:9") as TaskDecision.Reject).title)
        assertEquals("Задание уже открыто", (decide("MKE:T:$TID") as TaskDecision.Info).title)
    }
}
