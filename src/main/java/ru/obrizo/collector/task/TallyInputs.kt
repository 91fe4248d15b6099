package ru.obrizo.collector.task

import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.TaskBindingEntity
import ru.obrizo.collector.data.TaskKeyEntity
import ru.obrizo.collector.data.TaskLineEntity
import ru.obrizo.collector.data.TaskPickedCisEntity

/**
 * Снимок сырых данных задания: строки, ключи, привязки, события сканирования
 * и отобранные КИ.
 */
internal data class TallyInputs(
    val lines: List<TaskLineEntity>,
    val keys: List<TaskKeyEntity>,
    val bindings: List<TaskBindingEntity>,
    val events: List<ScanEventEntity>,
    val picked: List<TaskPickedCisEntity>,
)
