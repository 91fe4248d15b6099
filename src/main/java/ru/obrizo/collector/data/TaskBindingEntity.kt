package ru.obrizo.collector.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Привязка кода к строке задачи ([taskId] + [lineNo]).
 * [voidedAt] — время отмены привязки, null = привязка действует.
 */
@Entity(tableName = "task_bindings")
data class TaskBindingEntity(
    @PrimaryKey val id: String,
    val taskId: String,
    val lineNo: Int,
    val key: String,
    val source: String,
    val unitsPerPack: Double?,
    val boundAt: Long,
    val voidedAt: Long? = null,
    val syncState: Int = SyncState.PENDING,
    val syncError: String? = null
)
