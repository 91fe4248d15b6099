package ru.obrizo.collector.sync

import ru.obrizo.collector.data.TaskEntity
import ru.obrizo.collector.data.TaskKeyEntity
import ru.obrizo.collector.data.TaskLineEntity
import ru.obrizo.collector.data.TaskPickedCisEntity

/** Задание с позициями и ключами. */
data class DeviceTaskData(
    val task: TaskEntity,
    val lines: List<TaskLineEntity>,
    val keys: List<TaskKeyEntity>,
    /** Отобранные маркировки задания. */
    val picked: List<TaskPickedCisEntity> = emptyList(),
)
