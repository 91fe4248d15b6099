package ru.obrizo.collector.data

import androidx.room.Entity

// Код, привязанный к строке задания.
@Entity(tableName = "task_keys", primaryKeys = ["taskId", "lineNo", "key"])
data class TaskKeyEntity(
    val taskId: String,
    val lineNo: Int,
    val key: String,
    val barcode: String?,
    val unitsPerPack: Double?,
    val source: String,
    val device: String?,
)
