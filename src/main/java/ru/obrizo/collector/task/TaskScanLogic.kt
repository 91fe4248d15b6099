/*
 * Turns one scan into a TaskDecision and leaves acting on it to the caller. decide sends sheet QR
 * scans to decideSheet and all other scans to decideScan. Both branches read the open task,
 * focused line and pending key from TaskScanState, and the lines, resolver and certificate sets
 * from TaskTally. bindingSource then tells the caller whether the returned decision carries a
 * binding to store.
 */
package ru.obrizo.collector.task

import ru.obrizo.collector.data.BindingSource
import ru.obrizo.markingcode.Kind
import ru.obrizo.markingcode.Scan
import ru.obrizo.markingcode.SheetQr

object TaskScanLogic {

    /**
     * Counts are doubles, so the fullness check allows a tiny slack: with expectedQty 2.0, a
     * counted value of 1.9999999999 already counts as full, and the next scan gives OVER.
     */
    private const val EPS = 1e-9

    /** Чистая функция «скан → решение». */
    fun decide(
        sheet: SheetQr?,
        isSheet: Boolean,
        scan: Scan?,
        state: TaskScanState,
        tally: TaskTally,
    ): TaskDecision =
        if (isSheet) decideSheet(sheet, state, tally) else decideScan(scan, state, tally)

    /** Источник привязки этого решения. */
    fun bindingSource(d: TaskDecision): String? = when (d) {
        is TaskDecision.Focus -> if (d.bindKey != null) BindingSource.SHEET else null
        is TaskDecision.Record -> if (d.bindToFocus) BindingSource.FOCUS else null
        else -> null
    }

    /**
     * A task QR for the open task gives Info, and one for any other task gives OpenTask. A line QR
     * is rejected unless it belongs to this task and its lineNo exists in the tally. Focus carries
     * pendingUnknownKey, which is null when nothing waits to be bound.
     */
    private fun decideSheet(sheet: SheetQr?, state: TaskScanState, tally: TaskTally): TaskDecision {
        if (sheet == null) return TaskDecision.Reject(
            "QR листа не читается", "Отсканируйте ещё раз",
        )
        return when (sheet) {
            is SheetQr.Task -> if (sheet.taskId == state.taskId)
                TaskDecision.Info("Задание уже открыто", "Сканируйте QR строки или товар")
            else TaskDecision.OpenTask(sheet.taskId)
            is SheetQr.Line ->
                if (sheet.taskId != state.taskId)
                    TaskDecision.Reject("Это лист другого задания", "Возьмите лист этого задания")
                else if (tally.line(sheet.lineNo) == null)
                    TaskDecision.Reject(
                        "Строки ${sheet.lineNo} нет в задании",
                        "Лист устарел? Распечатайте заново в 1С",
                    )
                else TaskDecision.Focus(sheet.lineNo, state.pendingUnknownKey)
        }
    }

    /**
     * Marking checks run before key resolution, so a boxed or duplicate certificate never reaches
     * KNOWN or OVER. REPEAT_OTHER is tested before REPEAT, so a cis in both sets is reported as
     * REPEAT_OTHER.
     */
    private fun decideScan(scan: Scan?, state: TaskScanState, tally: TaskTally): TaskDecision {
        if (scan == null) return TaskDecision.Reject("Пустой скан")
        if (scan is Scan.Invalid) return TaskDecision.Record(TaskDecision.Outcome.INVALID)
        if (scan is Scan.Marking) {
            if (scan.code.kind == Kind.AGGREGATE)
                return TaskDecision.Record(TaskDecision.Outcome.BOX)
            // Сертификат уже подобран с другой позицией — не дубликат.
            if (scan.code.cis in tally.pickedByOthers)
                return TaskDecision.Record(TaskDecision.Outcome.REPEAT_OTHER)
            // Повтор — сертификат уже отсканирован в этой сессии.
            if (scan.code.cis in tally.scannedCis)
                return TaskDecision.Record(TaskDecision.Outcome.REPEAT)
        }
        val key = scan.key
            ?: return TaskDecision.Record(TaskDecision.Outcome.INVALID)

        val resolved = tally.resolver.resolve(key)
        if (resolved != null) {
            // Лишний (сверх остатка) — только в отгрузке. Повтор уже отсечён
            // выше по scannedCis.
            if (tally.shipment) {
                val t = tally.line(resolved.lineNo)
                // OVER is checked before NEEDS_KM, so a barcode on a full marked line yields OVER.
                // Outside shipment, every resolved key is KNOWN.
                if (t != null && t.counted >= t.line.expectedQty - EPS)
                    return TaskDecision.Record(TaskDecision.Outcome.OVER, resolved.lineNo)
                // ШК (Barcode) в маркируемой строке — требуем сертификат КМ.
                if (scan is Scan.Barcode && t != null && t.line.marked)
                    return TaskDecision.Record(TaskDecision.Outcome.NEEDS_KM, resolved.lineNo)
            }
            return TaskDecision.Record(TaskDecision.Outcome.KNOWN, resolved.lineNo)
        }
        // Не в заказе: в отгрузке, когда у всех строк есть ключи, — посторонний товар.
        if (tally.shipment && tally.allLinesKeyed)
            return TaskDecision.Record(TaskDecision.Outcome.NOT_IN_ORDER)
        // Привязать к строке, открытой печатным листом (ШК без сертификата).
        val focus = state.focusLineNo?.let { tally.line(it) }
        // Only a focused line with no keys yet accepts the binding. This is the only path that
        // sets bindToFocus, which bindingSource maps to FOCUS.
        if (focus != null && !focus.hasKeys) {
            return TaskDecision.Record(
                TaskDecision.Outcome.BOUND_TO_FOCUS, focus.line.lineNo, bindToFocus = true,
            )
        }
        return TaskDecision.Record(TaskDecision.Outcome.UNKNOWN)
    }
}
