/*
 * Gives the open-session flow for a task id, or a single null when there is none.
 */
package ru.obrizo.collector.task

import kotlinx.coroutines.flow.flowOf

internal fun TaskController.sessionFlowFor(taskId: String?) =
    if (taskId == null) flowOf(null) else tasks.openSessionFlow(taskId)
