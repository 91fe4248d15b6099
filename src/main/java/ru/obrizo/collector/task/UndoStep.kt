package ru.obrizo.collector.task

import ru.obrizo.collector.data.ScanEventEntity

/**
 * Один элемент undo-стека.
 *
 * `prevFocus` / `prevLast` — состояние ДО этого действия. Виды шагов:
 * - [Scanned] — сканирование.
 * - [Quantity] — ручная правка количества: [Quantity.prevQty] — прежнее значение.
 * - [Focused] — смена фокуса на строке.
 */
sealed interface UndoStep {
    /**
     * Declared on the interface, so any step can hand back the earlier focus and last event
     * without checking which kind it is.
     */
    val prevFocus: Int?
    val prevLast: ScanEventEntity?

    data class Scanned(
        val event: ScanEventEntity,
        val bindingId: String?,
        override val prevFocus: Int?,
        override val prevLast: ScanEventEntity?,
    ) : UndoStep

    data class Quantity(
        val event: ScanEventEntity,
        val prevQty: Int,
        override val prevFocus: Int?,
        override val prevLast: ScanEventEntity?,
    ) : UndoStep

    /**
     * unknownKey defaults to null, so a step built without it carries no unknown key.
     */
    data class Focused(
        val lineNo: Int,
        val bindingId: String?,
        override val prevFocus: Int?,
        override val prevLast: ScanEventEntity?,
        val unknownKey: String? = null,
    ) : UndoStep
}
