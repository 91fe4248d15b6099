/*
 * Gives the pending flow for a task id, or a single null when there is none.
 */
package ru.obrizo.collector.task

import kotlinx.coroutines.flow.flowOf

internal fun TaskController.pendingFlowFor(taskId: String?) =
    if (taskId == null) flowOf(null) else tasks.pending(taskId)
