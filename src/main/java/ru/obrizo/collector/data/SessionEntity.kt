package ru.obrizo.collector.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Сессия сканирования.
 *
 * [taskId] — задача, к которой относится сессия; null = обычная сессия.
 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey val id: String,
    val name: String,
    val createdAt: Long,
    val closedAt: Long? = null,
    val syncState: Int = SyncState.PENDING,
    val taskId: String? = null
)
