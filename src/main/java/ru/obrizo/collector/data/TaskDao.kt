/*
 * Declares the Room queries behind a local copy of each task: the task row, its lines, match keys
 * and picked codes, plus a journal of bindings that carries a numeric sync state. Snapshots arrive
 * through replaceTask, which rewrites the child tables in one transaction and leaves bindings
 * alone. Bindings move by syncState: pendingBindings reads states 0 and 3, markBindingSynced sets
 * 1, markBindingRejected sets 2 and voiding sets 3. Flow methods re-emit when their tables change,
 * while the Once variants read a single time. CLOSED tasks drop out of the open-task,
 * stale-cleanup and list queries.
 */
package ru.obrizo.collector.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    /**
     * Inserts the task or, when its primary key already exists, updates that row in place.
     */
    @Upsert
    suspend fun upsertTask(task: TaskEntity)

    /**
     * ABORT makes a conflicting line throw; inside replaceTask that exception rolls back the whole
     * replacement.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLines(lines: List<TaskLineEntity>)

    /**
     * REPLACE lets a conflicting key row overwrite the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertKeys(keys: List<TaskKeyEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPicked(picked: List<TaskPickedCisEntity>)

    /**
     * With ABORT a conflicting binding throws rather than replacing the stored journal entry.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBinding(binding: TaskBindingEntity)

    @Query("DELETE FROM task_lines WHERE taskId = :taskId")
    suspend fun deleteLines(taskId: String)

    @Query("DELETE FROM task_keys WHERE taskId = :taskId")
    suspend fun deleteKeys(taskId: String)

    @Query("DELETE FROM task_picked_cis WHERE taskId = :taskId")
    suspend fun deletePicked(taskId: String)

    /** Полная замена снапшота задания (task_bindings не трогает — это очередь/журнал). */
    @Transaction
    suspend fun replaceTask(
        task: TaskEntity,
        lines: List<TaskLineEntity>,
        keys: List<TaskKeyEntity>,
        picked: List<TaskPickedCisEntity> = emptyList(),
    ) {
        // The task row is written first, then each child table is cleared for this id before the
        // new lists go in, so rows absent from the new snapshot disappear and an empty list leaves
        // that table empty for the task.
        upsertTask(task)
        deleteLines(task.id)
        deleteKeys(task.id)
        deletePicked(task.id)
        // Inserts run only after all three deletes, so old rows of this task cannot collide with
        // the new ones.
        insertLines(lines)
        insertKeys(keys)
        insertPicked(picked)
    }

    /**
     * Rewrites only the summary columns of an existing task, leaving comment and etag untouched;
     * the returned count is 0 when no task has this id.
     */
    @Query(
        "UPDATE tasks SET title = :title, status = :status, warehouseName = :warehouseName, " +
            "updatedAt = :updatedAt, linesTotal = :linesTotal, fetchedAt = :fetchedAt, " +
            "kind = :kind, sourceTitle = :sourceTitle, sourceBarcodes = :sourceBarcodes " +
            "WHERE id = :id",
    )
    suspend fun updateSummary(
        id: String,
        title: String,
        status: String,
        warehouseName: String?,
        updatedAt: Long,
        linesTotal: Int,
        fetchedAt: Long,
        kind: String,
        sourceTitle: String?,
        sourceBarcodes: String?,
    ): Int

    @Query("SELECT * FROM tasks WHERE id = :id")
    suspend fun task(id: String): TaskEntity?

    @Query("SELECT * FROM tasks WHERE id = :id")
    fun taskFlow(id: String): Flow<TaskEntity?>

    @Query("SELECT * FROM task_lines WHERE taskId = :taskId ORDER BY lineNo")
    fun lines(taskId: String): Flow<List<TaskLineEntity>>

    @Query("SELECT * FROM task_lines WHERE taskId = :taskId ORDER BY lineNo")
    suspend fun linesOnce(taskId: String): List<TaskLineEntity>

    @Query("SELECT * FROM task_keys WHERE taskId = :taskId ORDER BY lineNo")
    fun keys(taskId: String): Flow<List<TaskKeyEntity>>

    @Query("SELECT * FROM task_keys WHERE taskId = :taskId ORDER BY lineNo")
    suspend fun keysOnce(taskId: String): List<TaskKeyEntity>

    @Query("SELECT * FROM task_picked_cis WHERE taskId = :taskId ORDER BY lineNo")
    fun picked(taskId: String): Flow<List<TaskPickedCisEntity>>

    @Query("SELECT * FROM task_picked_cis WHERE taskId = :taskId ORDER BY lineNo")
    suspend fun pickedOnce(taskId: String): List<TaskPickedCisEntity>

    /** Скомбинированный выбор exact_part_key для UI: CI имеет приоритет над GTIN. */
    @Query(
        "SELECT l.taskId, l.lineNo, " +
            "COALESCE((SELECT k.key FROM task_keys k WHERE k.taskId = l.taskId AND k.lineNo = l.lineNo " +
            "AND k.source = 'CI' ORDER BY k.key LIMIT 1), " +
            "(SELECT k.key FROM task_keys k WHERE k.taskId = l.taskId AND k.lineNo = l.lineNo " +
            "AND k.source = 'GTIN' ORDER BY k.key LIMIT 1)) AS partKey " +
            "FROM task_lines l WHERE l.taskId = :taskId",
    )
    /**
     * For each line, partKey is the alphabetically first CI key, else the first GTIN key, else
     * NULL; keys CI 'b', CI 'a' and GTIN 'x' on one line give 'a'.
     */
    fun pending(taskId: String): Flow<TaskPending?>

    /**
     * Only bindings with no voidedAt, newest boundAt first.
     */
    @Query("SELECT * FROM task_bindings WHERE taskId = :taskId AND voidedAt IS NULL ORDER BY boundAt DESC")
    fun bindings(taskId: String): Flow<List<TaskBindingEntity>>

    @Query("SELECT * FROM task_bindings WHERE taskId = :taskId AND voidedAt IS NULL")
    suspend fun bindingsOnce(taskId: String): List<TaskBindingEntity>

    /**
     * Returns up to limit bindings in state 0 or 3, oldest first; voidedAt is not filtered, so a
     * voided binding in state 3 is still returned.
     */
    @Query("SELECT * FROM task_bindings WHERE syncState IN (0, 3) ORDER BY boundAt LIMIT :limit")
    suspend fun pendingBindings(limit: Int): List<TaskBindingEntity>

    /**
     * Unlike pendingBindings, counts only bindings that are not voided.
     */
    @Query("SELECT COUNT(*) FROM task_bindings WHERE voidedAt IS NULL AND syncState IN (0, 3)")
    fun pendingBindingCount(): Flow<Int>

    /**
     * COALESCE keeps the stored voidedAt when null is passed and overwrites it otherwise; state 1
     * takes the row out of the 0/3 queue and the error is cleared.
     */
    @Query("UPDATE task_bindings SET syncState = 1, voidedAt = COALESCE(:voidedAt, voidedAt), syncError = NULL WHERE id = :id")
    suspend fun markBindingSynced(id: String, voidedAt: Long?)

    /**
     * State 2 lies outside the 0/3 set, so pendingBindings does not return the row again; reason
     * is kept in syncError.
     */
    @Query("UPDATE task_bindings SET syncState = 2, syncError = :reason WHERE id = :id")
    suspend fun markBindingRejected(id: String, reason: String)

    /**
     * State 3 puts the binding back into pendingBindings, while the non-null voidedAt hides it
     * from bindings, bindingsOnce and pendingBindingCount.
     */
    @Query("UPDATE task_bindings SET voidedAt = :at, syncState = 3 WHERE id = :id")
    suspend fun voidBinding(id: String, at: Long)

    /**
     * Only still-active bindings are touched, so earlier void times are kept; returns how many
     * rows changed.
     */
    @Query("UPDATE task_bindings SET voidedAt = :at, syncState = 3 WHERE taskId = :taskId AND voidedAt IS NULL")
    suspend fun voidTaskBindings(taskId: String, at: Long): Int

    /**
     * Same pattern for task_scan_events: already voided events keep their time and the result
     * counts the events voided now.
     */
    @Query("UPDATE task_scan_events SET voidedAt = :at WHERE taskId = :taskId AND voidedAt IS NULL")
    suspend fun voidTaskEvents(taskId: String, at: Long): Int

    /**
     * Once CLOSED, the task is excluded from openTaskIds, deleteStale and visibleTasks.
     */
    @Query("UPDATE tasks SET status = 'CLOSED' WHERE id = :id")
    suspend fun markClosed(id: String)

    @Query("UPDATE tasks SET fetchedAt = :at WHERE id = :id")
    suspend fun touchFetched(id: String, at: Long)

    @Query("SELECT id FROM tasks WHERE status != 'CLOSED'")
    suspend fun openTaskIds(): List<String>

    /**
     * The comparison is strict: a task fetched at 1000 is deleted for before = 1001 but kept for
     * before = 1000, and CLOSED tasks are never removed here.
     */
    @Query("DELETE FROM tasks WHERE status != 'CLOSED' AND fetchedAt < :before")
    suspend fun deleteStale(before: Long)

    @Query("SELECT DISTINCT taskId FROM sessions WHERE id IN (:ids)")
    suspend fun taskIdsOfSessions(ids: List<String>): List<String>

    /**
     * Both NULL and empty sourceBarcodes are excluded.
     */
    @Query("SELECT * FROM tasks WHERE sourceBarcodes IS NOT NULL AND sourceBarcodes != ''")
    suspend fun tasksWithSourceBarcodes(): List<TaskEntity>

    /**
     * Picks the most recently created session without closedAt; returns null when none matches.
     */
    @Query("SELECT * FROM sessions WHERE taskId = :taskId AND closedAt IS NULL ORDER BY createdAt DESC LIMIT 1")
    suspend fun openSession(taskId: String): SessionEntity?

    @Query("SELECT * FROM sessions WHERE taskId = :taskId AND closedAt IS NULL ORDER BY createdAt DESC LIMIT 1")
    fun openSessionFlow(taskId: String): Flow<SessionEntity?>

    /** «Все задания»: tasks + openSession/bindingsCount/lastEventAt/progress в одну SQL-выборку. */
    @Query(
        """
        WITH open_sessions AS (
            SELECT s.*
            FROM sessions s
            JOIN (
                SELECT taskId, MAX(startedAt) AS startedAt
                FROM sessions
                WHERE endedAt IS NULL
                GROUP BY taskId
            ) latest ON latest.taskId = s.taskId AND latest.startedAt = s.startedAt
            WHERE s.endedAt IS NULL
        ),
        binding_counts AS (
            SELECT sessionId, COUNT(*) AS cnt
            FROM task_scan_events
            WHERE sessionId IS NOT NULL AND voidedAt IS NULL
            GROUP BY sessionId
        ),
        last_events AS (
            SELECT t.sessionId, MAX(t.processedAt) AS processedAt
            FROM task_scan_events t
            JOIN open_sessions s ON s.id = t.sessionId
            WHERE t.voidedAt IS NULL
            GROUP BY t.sessionId
        ),
        picked_qty AS (
            SELECT os.taskId,
                   COALESCE(SUM(
                       CASE
                           WHEN ev.gtin IS NULL THEN 1
                           WHEN uq.linesWithSameGtin = 1
                               AND ev.unitsPerPack IS NOT NULL THEN ev.unitsPerPack
                           ELSE 1
                       END
                   ), 0) AS qty
            FROM open_sessions os
            JOIN sessions s ON s.id = os.id
            LEFT JOIN task_scan_events ev ON ev.sessionId = s.id AND ev.voidedAt IS NULL
            LEFT JOIN (
                SELECT taskId, key AS gtin, COUNT(DISTINCT lineNo) AS linesWithSameGtin
                FROM task_keys
                WHERE source = 'GTIN'
                GROUP BY taskId, key
            ) uq ON uq.taskId = s.taskId AND uq.gtin = ev.gtin
            GROUP BY os.taskId
        ),
        total_qty AS (
            SELECT taskId, SUM(tl.expectedQty) AS t
            FROM task_lines tl GROUP BY taskId
        ),
        fact_qty AS (
            SELECT taskId, SUM(qty) AS f
            FROM (
                SELECT taskId, lineKey, pickedBarcodesQty AS qty
                FROM task_lines
                WHERE lineKey IS NOT NULL AND pickedBarcodesQty IS NOT NULL AND pickedBarcodesQty > 0
                UNION ALL
                SELECT taskId, lineKey, expectedQty AS qty
                FROM task_lines
                WHERE lineKey IS NOT NULL AND marked = 1
                  AND (pickedBarcodesQty IS NULL OR pickedBarcodesQty <= 0)
            ) dedup
            GROUP BY taskId
        )
        SELECT
            t.id, t.title, t.status, t.warehouseName, t.updatedAt, t.fetchedAt,
            t.linesTotal, t.kind, t.sourceTitle,
            s.id AS openSessionId,
            s.startedAt AS openSessionStartedAt,
            s.endedAt AS openSessionEndedAt,
            COALESCE(bc.cnt, 0) AS openSessionBindingsCount,
            le.processedAt AS lastEventAt,
            COALESCE(pq.qty, 0) AS scanPickedQty,
            CASE
                WHEN fq.f IS NOT NULL THEN fq.f
                WHEN tql.t IS NOT NULL THEN tql.t
                ELSE NULL
            END AS pickedQty,
            tql.t AS linesTotalQty
        FROM tasks t
        LEFT JOIN open_sessions s ON s.taskId = t.id
        LEFT JOIN binding_counts bc ON bc.sessionId = s.id
        LEFT JOIN last_events le ON le.sessionId = s.id
        LEFT JOIN picked_qty pq ON pq.taskId = t.id
        LEFT JOIN total_qty tql ON tql.taskId = t.id
        LEFT JOIN fact_qty fq ON fq.taskId = t.id
        WHERE t.status != 'CLOSED'
        ORDER BY
            CASE WHEN s.id IS NOT NULL THEN 0 ELSE 1 END,
            t.fetchedAt DESC,
            t.title
        """,
    )
    fun visibleTasks(): Flow<List<TaskListItem>>

    /**
     * Non-voided rows of scan_event for the task, newest processedAt first.
     */
    @Query("SELECT * FROM scan_event WHERE taskId = :taskId AND voidedAt IS NULL ORDER BY processedAt DESC")
    fun taskEvents(taskId: String): Flow<List<ScanEventEntity>>

    @Query("SELECT * FROM scan_event WHERE taskId = :taskId AND voidedAt IS NULL ORDER BY processedAt DESC")
    suspend fun taskEventsOnce(taskId: String): List<ScanEventEntity>
}
