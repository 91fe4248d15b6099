/*
 * Builds display text for the scan feed and diagnostics from stored scan events and parsed marking
 * codes. Event summaries are chosen by the event's kind code and rely on serial shortening, raw
 * masking and the failure-message table. Marking codes are shown field by field with AI 91–93
 * values hidden.
 */
package ru.obrizo.collector

import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.ScanKind
import ru.obrizo.markingcode.GS
import ru.obrizo.markingcode.MarkingCode
import ru.obrizo.markingcode.Reason
import ru.obrizo.markingcode.maskRaw

// -------- Текст и представление --------

/** Краткое описание события для ленты сканов. */
fun describe(e: ScanEventEntity): String = when (e.kind) {
    // A null serial becomes empty text, so shortSerial returns it unchanged.
    ScanKind.UNIT.code -> "01 ${e.gtin} 21 ${shortSerial(e.serial ?: "")}" +
        if (e.reconstructed) "\nGS восстановлен" else ""
    ScanKind.AGGREGATE.code -> "SSCC ${e.sscc}"
    // Quantity shows only when not 1, e.g. 3 appends “ × 3”.
    ScanKind.BARCODE.code -> (e.barcode ?: "") +
        (if (e.gtin != null) "  · EAN/GTIN" else "") +
        (if (e.quantity != 1) "  × ${e.quantity}" else "")
    else -> maskRaw(e.raw) + "\n" +
        (e.error?.let { runCatching { reasonText(Reason.valueOf(it)) }.getOrNull() } ?: "")
}

/**
 * Up to 10 chars pass unchanged; a 13-char serial becomes 4 + “…” + 3 = 8 chars.
 */
fun shortSerial(s: String): String =
    if (s.length <= 10) s else s.take(4) + "…" + s.takeLast(3)

/**
 * Код для экрана: поля через пробел, значения AI 91–93 скрыты.
 * При showGs перед полями 91–93 показывается видимая метка GS.
 */
fun codeForScreen(c: MarkingCode, showGs: Boolean = false): String = buildString {
    // The separator precedes every element but the first, so a leading AI 91 gets no GS mark.
    c.elements.forEachIndexed { i, e ->
        if (i > 0) append(if (showGs && e.ai in setOf("91", "92", "93")) " ‹GS› " else " ")
        append(e.ai).append(' ')
        // Masking applies whether or not showGs is set.
        append(if (e.ai in setOf("91", "92", "93")) "••••" else e.value)
    }
}

/**
 * The when covers every Reason, so a new Reason value needs a message here.
 */
fun reasonText(r: Reason): String = when (r) {
    Reason.EMPTY -> "Пустой скан"
    Reason.UNKNOWN_AI -> "Неизвестная структура кода"
    Reason.INVALID_LENGTH -> "Неверная длина поля"
    Reason.INVALID_CHAR -> "Недопустимый символ — проверьте раскладку и Caps Lock"
    Reason.DUPLICATE_AI -> "Поле кода повторяется"
    Reason.NOT_MARKING_CODE -> "Не код маркировки"
    Reason.AMBIGUOUS -> "Сканер потерял разделитель GS — включите режим Intent в настройках сканера"
    Reason.CHECK_DIGIT -> "Неверная контрольная цифра GTIN"
}

/** Делает непечатаемые управляющие символы (и GS/FNC1) видимыми в превью диагностики. */
fun visibleControls(s: String): String = buildString {
    for (ch in s) when {
        // Checked before the generic control test, so GS keeps its named tag.
        ch == GS -> append("‹GS›")
        // Carriage return (code 13) shows as ‹0D›.
        ch.isISOControl() -> append("‹%02X›".format(ch.code))
        else -> append(ch)
    }
}
