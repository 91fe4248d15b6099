/*
 * Room data access for scan sessions and their events, which together act as an upload queue keyed
 * by syncState (0 pending, 1 synced, 2 rejected). Each editing update sets syncState back to 0,
 * and for events also clears syncError, so pendingEvents or pendingSessions picks the changed row
 * up again. The synced marks apply only if the row still holds the values that were sent, so a row
 * edited meanwhile stays pending. Undo is soft: voidedAt is set, and the counting reads filter on
 * it.
 */
package ru.obrizo.collector.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CollectorDao {
    @Insert
    suspend fun insertSession(session: SessionEntity)

    /**
     * The closedAt IS NULL guard makes only the first close count; a second call changes nothing
     * and keeps the first time.
     */
    @Query("UPDATE sessions SET closedAt = :at, syncState = 0 WHERE id = :id AND closedAt IS NULL")
    suspend fun closeSession(id: String, at: Long)

    @Insert
    suspend fun insertEvent(event: ScanEventEntity)

    /**
     * Newest event of the session that is not voided; null when the session has no events or all
     * of them are voided.
     */
    @Query("SELECT * FROM events WHERE sessionId = :sessionId AND voidedAt IS NULL ORDER BY scannedAt DESC LIMIT 1")
    suspend fun lastActive(sessionId: String): ScanEventEntity?

    @Query("UPDATE events SET voidedAt = :at, syncState = 0, syncError = NULL WHERE id = :id")
    suspend fun markVoided(id: String, at: Long)

    @Query("UPDATE events SET quantity = :quantity, syncState = 0, syncError = NULL WHERE id = :id")
    suspend fun setQuantity(id: String, quantity: Int)

    // Помечает событие выгруженным, только если оно не менялось после отправки.
    @Query("UPDATE events SET syncState = 1, syncError = NULL WHERE id = :id AND voidedAt IS :voidedAt AND quantity = :quantity")
    suspend fun markEventSynced(id: String, voidedAt: Long?, quantity: Int)

    /**
     * State 2 keeps the event out of pendingEvents and both pending counts until an editing update
     * puts it back to 0.
     */
    @Query("UPDATE events SET syncState = 2, syncError = :reason WHERE id = :id")
    suspend fun markEventRejected(id: String, reason: String)

    @Query("UPDATE events SET warningCode = :code, warningMessage = :message, syncState = 0, syncError = NULL WHERE id = :id")
    suspend fun setEventWarning(id: String, code: String, message: String)

    // Помечает сессию выгруженной, только если её закрытие не менялось после отправки.
    @Query("UPDATE sessions SET syncState = 1 WHERE id = :id AND closedAt IS :closedAt")
    suspend fun markSessionSynced(id: String, closedAt: Long?)

    /**
     * Unlike markSessionSynced, this is unconditional, so it applies even if the session was
     * closed after sending.
     */
    @Query("UPDATE sessions SET syncState = 2 WHERE id = :id")
    suspend fun markSessionRejected(id: String)

    @Query("SELECT * FROM events WHERE sessionId = :sessionId ORDER BY scannedAt DESC")
    fun events(sessionId: String): Flow<List<ScanEventEntity>>

    @Query("SELECT * FROM events WHERE sessionId = :sessionId ORDER BY scannedAt DESC")
    suspend fun eventsOnce(sessionId: String): List<ScanEventEntity>

    /**
     * Oldest pending events come first, at most limit rows; synced and rejected events are left
     * out.
     */
    @Query("SELECT * FROM events WHERE syncState = 0 ORDER BY scannedAt ASC LIMIT :limit")
    suspend fun pendingEvents(limit: Int): List<ScanEventEntity>

    @Query("SELECT * FROM sessions WHERE id = :id")
    suspend fun session(id: String): SessionEntity?

    /** Незавершённая обычная сессия с таким именем, самая новая; иначе null. */
    @Query("SELECT * FROM sessions WHERE name = :name AND closedAt IS NULL AND taskId IS NULL ORDER BY createdAt DESC LIMIT 1")
    suspend fun activeSessionByName(name: String): SessionEntity?

    @Query("""
        SELECT sessionId FROM events
        WHERE cis = :cis AND kind != 'aggregate' AND voidedAt IS NULL AND quantity > 0
        ORDER BY scannedAt ASC LIMIT 1
    """)
    /**
     * Returns the earliest session holding this CIS as a counted code, skipping aggregates, voided
     * events and events with quantity 0 or less; null if there is none.
     */
    suspend fun firstSessionWithCis(cis: String): String?
    @Query("""
        SELECT s.id, s.startedAt, s.mode, s.status, s.device, s.location,
               s.seededFile, s.closedAt,
               SUM(CASE WHEN e.voidedAt IS NULL THEN e.quantity ELSE 0 END) AS itemsScanned,
               SUM(CASE WHEN e.voidedAt IS NULL AND e.quantity <= 0 THEN 1 ELSE 0 END) AS distinctAwaiting,
               SUM(CASE WHEN e.voidedAt IS NULL AND e.kind IN ('unit','aggregate') THEN 1 ELSE 0 END) AS markingCount,
               SUM(CASE WHEN e.voidedAt IS NULL AND e.kind = 'barcode' THEN 1 ELSE 0 END) AS barcodeCount,
               SUM(CASE WHEN e.voidedAt IS NULL AND e.kind = 'invalid' THEN 1 ELSE 0 END) AS invalidCount,
               MAX(e.scannedAt) AS lastScanAt
        FROM sessions s LEFT JOIN events e ON e.sessionId = s.id
        GROUP BY s.id ORDER BY s.startedAt DESC
    """)
    /**
     * The LEFT JOIN keeps sessions without events, whose sums come back NULL. Example: a unit with
     * quantity 1, a unit with quantity 0 and a voided barcode give itemsScanned 1,
     * distinctAwaiting 1, markingCount 2 and barcodeCount 0, while lastScanAt still counts the
     * voided scan.
     */
    fun sessions(): Flow<List<SessionWithCount>>

    @Query("SELECT * FROM sessions WHERE id IN (:ids)")
    suspend fun sessionsByIds(ids: List<String>): List<SessionEntity>

    @Query("SELECT * FROM sessions WHERE syncState = 0 ORDER BY startedAt ASC LIMIT :limit")
    suspend fun pendingSessions(limit: Int): List<SessionEntity>

    /**
     * Counts only events; pending sessions are not included.
     */
    @Query("SELECT COUNT(*) FROM events WHERE syncState = 0")
    suspend fun pendingCountOnce(): Int

    @Query("SELECT COUNT(*) FROM events WHERE syncState = 0")
    fun pendingCount(): Flow<Int>
}
