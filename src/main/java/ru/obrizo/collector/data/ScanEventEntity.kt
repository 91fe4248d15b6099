package ru.obrizo.collector.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Columns declared with defaultValue get a SQL default, so rows written without them read as
 * pending with no error, key or warning. A quantity of 0 or less counts as awaiting in the session
 * summary.
 */
@Entity(tableName = "events")
data class ScanEventEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val scannedAt: Long,
    val source: String,
    val device: String,
    val raw: String,
    val symbology: String?,
    /** unit | aggregate | barcode | invalid — [ScanKind]. */
    val kind: String,
    val gtin: String?,
    val serial: String?,
    val sscc: String?,
    val cis: String?,
    val canonical: String?,
    val barcode: String?,
    val hasCryptoTail: Boolean,
    val reconstructed: Boolean,
    val error: String?,
    val location: String?,
    val quantity: Int,
    /** Флаг дубля. */
    val duplicate: Boolean,
    /** Время мягкой отмены (undo), иначе null. */
    val voidedAt: Long?,
    /** Очередь выгрузки: 0 pending, 1 synced, 2 rejected. */
    @ColumnInfo(defaultValue = "0") val syncState: Int = SyncState.PENDING,
    @ColumnInfo(defaultValue = "NULL") val syncError: String? = null,
    /** Ключ позиции из [ru.obrizo.markingcode.Scan.key]. */
    @ColumnInfo(defaultValue = "NULL") val itemKey: String? = null,
    /** Предупреждение по этому коду ([CollectorDao.setEventWarning]), иначе null. */
    @ColumnInfo(defaultValue = "NULL") val warningCode: String? = null,
    @ColumnInfo(defaultValue = "NULL") val warningMessage: String? = null,
)
