/*
 * Builds a session with a random UUID id, trimmed name and current epoch-millis timestamp, inserts
 * it, then opens it.
 */
package ru.obrizo.collector

import java.util.UUID
import ru.obrizo.collector.data.SessionEntity

internal suspend fun CollectorViewModel.createSessionNamed(name: String) {
    val s = SessionEntity(
        id = UUID.randomUUID().toString(),
        name = name.trim(),
        createdAt = System.currentTimeMillis(),
    )
    dao.insertSession(s)
    openSession(s)
}
