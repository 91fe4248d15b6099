package ru.obrizo.collector.data

import androidx.room.Entity

// Строка задания.
@Entity(tableName = "task_lines", primaryKeys = ["taskId", "lineNo"])
data class TaskLineEntity(
    val taskId: String,
    val lineNo: Int,
    val lineKey: String,
    val name: String,
    val article: String?,
    val characteristicName: String?,
    val expectedQty: Double,
    val unit: String,
    val marked: Boolean = false,
    val pickedBarcodesQty: Double = 0.0,
)
