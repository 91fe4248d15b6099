package ru.obrizo.collector.data

import androidx.room.Embedded

/** Сессия со счётчиками сканов. */
data class SessionWithCount(
    @Embedded val session: SessionEntity,
    val scanCount: Int,
    val pendingCount: Int,
    val rejectedCount: Int
)
