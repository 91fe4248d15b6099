/*
 * Holds one task from the list response as TaskJson.parseList builds it, with a lowercased id and
 * updatedAt in epoch milliseconds.
 */
package ru.obrizo.collector.sync

data class TaskSummary(
    val id: String,
    val title: String,
    val status: String,
    val warehouseName: String?,
    val linesTotal: Int,
    val linesCounted: Int,
    val updatedAt: Long,
    val kind: String = "recount",
    val sourceTitle: String? = null,
    val sourceBarcodes: String? = null,
)
