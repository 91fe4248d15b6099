/*
 * Scan context for TaskScanLogic: open task, focused sheet line, unbound key.
 */
package ru.obrizo.collector.task

data class TaskScanState(
    val taskId: String,
    val focusLineNo: Int?,
    val pendingUnknownKey: String?,
)
