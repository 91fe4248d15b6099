package ru.obrizo.collector.task

/**
 * Result of one scan. bindingSource maps a Focus carrying a key to "sheet" and a Record with
 * bindToFocus to "focus".
 */
sealed interface TaskDecision {
    /** Отказ (другое задание / не то) — только уведомление. */
    data class Reject(val title: String, val details: String = "") : TaskDecision

    /** Распечатанный лист ДРУГОГО задания — предложить открыть его. */
    data class OpenTask(val taskId: String) : TaskDecision

    /** Уже открыто это задание — подсказать сканировать позиции. */
    data class Info(val title: String, val details: String = "") : TaskDecision

    /** QR листа строки → фокус (+ связать неизвестную ШК, если была). */
    data class Focus(val lineNo: Int, val bindKey: String?) : TaskDecision

    /** Запись учёта. [bindToFocus] — связать [focusLineNo]+key (ШК без сертификата). */
    data class Record(
        val outcome: Outcome,
        val focusLineNo: Int? = null,
        val bindToFocus: Boolean = false,
    ) : TaskDecision

    /**
     * OVER, NEEDS_KM and KNOWN carry the resolved line; BOUND_TO_FOCUS carries the focus line.
     */
    enum class Outcome {
        KNOWN,
        BOUND_TO_FOCUS,
        UNKNOWN,
        REPEAT,
        BOX,
        INVALID,
        OVER,
        NEEDS_KM,
        /** Сертификат/КМ не из этого заказа. */
        NOT_IN_ORDER,
        /** Сертификат уже подобран с другой позицией — не повтор, а новая позиция. */
        REPEAT_OTHER,
    }
}
