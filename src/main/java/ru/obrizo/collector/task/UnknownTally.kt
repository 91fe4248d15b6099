package ru.obrizo.collector.task

import ru.obrizo.collector.data.ScanEventEntity

/**
 * Группа одинакового нераспознанного содержимого. [events] — сами события
 * группы.
 */
data class UnknownTally(
    val key: String,
    val display: String,
    val units: Double,
    val packs: Int,
    val lastScannedAt: Long,
    val events: List<ScanEventEntity> = emptyList(),
    val notInOrder: Boolean = false,
)
