/*
 * Builds the tally for the selected task from five per-task flows plus the task itself, and emits
 * a single null when no task is selected.
 */
package ru.obrizo.collector.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * The five flows are grouped into TallyInputs first, then combined with the task; nothing is
 * emitted until every source has emitted.
 */
internal fun TaskController.tallyFlowFor(taskId: String?): Flow<TaskTally?> =
    if (taskId == null) flowOf(null) else combine(
        tasks.lines(taskId),
        tasks.keys(taskId),
        tasks.bindings(taskId),
        tasks.taskEvents(taskId),
        tasks.picked(taskId),
    ) { l, k, b, e, p -> TallyInputs(l, k, b, e, p) }.let { inputs ->
        inputs.combine(tasks.taskFlow(taskId)) { i, t ->
            TaskTally.build(i.lines, i.keys, i.bindings, i.events, i.picked, t?.isShipment == true)
        }
    }
