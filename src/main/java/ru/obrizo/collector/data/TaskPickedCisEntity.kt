package ru.obrizo.collector.data

// Picking progress: which exact ЧЗ code was scanned for which task line.
data class TaskPickedCisEntity(
    val taskId: String,
    val lineNo: Int,
    val cis: String,
)
