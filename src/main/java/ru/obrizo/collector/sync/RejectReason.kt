package ru.obrizo.collector.sync

/** Коды причин отказа в ядре сканирования. */
object RejectReason {
    /**
     * Plain string constants, so Rejection.reason may hold codes not listed here.
     */
    const val TASK_NOT_FOUND = "task_not_found"
    const val TASK_CLOSED = "task_closed"
    const val SESSION_NOT_FOUND = "session_not_found"
    const val LINE_NOT_FOUND = "line_not_found"
}
