package ru.obrizo.collector.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import ru.obrizo.collector.data.TaskEntity

/** Flow'ы, переключаемые на выбранное задание. */
internal fun TaskController.taskFlowFor(taskId: String?): Flow<TaskEntity?> =
    if (taskId == null) flowOf(null) else tasks.taskFlow(taskId)
