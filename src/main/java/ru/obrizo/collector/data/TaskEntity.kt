package ru.obrizo.collector.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Снимок задания.
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String,
    val title: String,
    val comment: String?,
    val status: String,
    val warehouseName: String?,
    val updatedAt: Long,
    val etag: String?,
    val fetchedAt: Long,
    val linesTotal: Int,
    // kind = recount | shipment, по умолчанию recount.
    val kind: String = "recount",
    // Для приёмки (kind=shipment): название источника и его штрихкоды
    // одной строкой с разделителем '\n'.
    val sourceTitle: String? = null,
    val sourceBarcodes: String? = null,
) {
    /**
     * Exact, case-sensitive match; any other kind value, unknown ones included, counts as not
     * shipment.
     */
    val isShipment: Boolean get() = kind == TaskKind.SHIPMENT
    /**
     * Null or blank text gives an empty list; "a\n\nb" gives [a, b].
     */
    fun sourceBarcodeList(): List<String> =
        sourceBarcodes?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
}
