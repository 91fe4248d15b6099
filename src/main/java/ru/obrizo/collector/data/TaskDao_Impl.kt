/*
 * Maps the tasks table and its child tables (task_lines, task_keys, task_picked_cis,
 * task_bindings) to Kotlin entities, and reads related rows from sessions and scan_events. Writes
 * go through adapters built once in the constructor, or through hand-written UPDATE and DELETE
 * statements. Each write runs on a writable connection inside a transaction. One-shot reads run on
 * read-only connections. Flow reads are re-run whenever a table in their watch list changes.
 * Across task_bindings, scan_events and sessions the SQL treats syncState 0 as pending, 2 as
 * rejected (set by markBindingRejected) and 1 as the value markBindingSynced sets.
 */
package ru.obrizo.collector.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements TaskDao on top of one RoomDatabase. Every method borrows a connection from __db for
 * the length of one block and closes each prepared statement before returning, so no SQLite state
 * outlives a call. The instance holds no mutable state after init, so one instance can serve
 * concurrent coroutines; ordering between them is left to Room's connection handling.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class TaskDao_Impl(
  __db: RoomDatabase,
) : TaskDao {
  /**
   * The database every query and write in this class runs against; assigned once in init and never
   * replaced.
   */
  private val __db: RoomDatabase

  /**
   * Binds TaskLineEntity fields to the ten placeholders of an INSERT OR ABORT into task_lines;
   * used only by insertLines.
   */
  private val __insertAdapterOfTaskLineEntity: EntityInsertAdapter<TaskLineEntity>

  /**
   * Inserts TaskKeyEntity rows into task_keys; used only by insertKeys.
   */
  private val __insertAdapterOfTaskKeyEntity: EntityInsertAdapter<TaskKeyEntity>

  /**
   * Inserts TaskPickedCisEntity rows into task_picked_cis; used only by insertPicked.
   */
  private val __insertAdapterOfTaskPickedCisEntity: EntityInsertAdapter<TaskPickedCisEntity>

  /**
   * Inserts a single TaskBindingEntity into task_bindings; used only by insertBinding.
   */
  private val __insertAdapterOfTaskBindingEntity: EntityInsertAdapter<TaskBindingEntity>

  /**
   * Pairs an INSERT and an UPDATE for the tasks table so upsertTask can write a task whether or
   * not its id already exists.
   */
  private val __upsertAdapterOfTaskEntity: EntityUpsertAdapter<TaskEntity>
  /**
   * Builds all five adapters before any method can run; each method body assumes these fields are
   * already set.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTaskLineEntity = object : EntityInsertAdapter<TaskLineEntity>() {
      // OR ABORT makes a primary-key or unique conflict throw and undo the current statement.
      // Because insertLines runs inside a transaction, the exception also stops the rest of the
      // list and discards rows already inserted in that call.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `task_lines` (`taskId`,`lineNo`,`lineKey`,`name`,`article`,`characteristicName`,`expectedQty`,`unit`,`marked`,`pickedBarcodesQty`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and must follow the column order in createQuery exactly;
      // adding a column means extending both the column list and this sequence, or values land in
      // the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TaskLineEntity) {
        statement.bindText(1, entity.taskId)
        statement.bindLong(2, entity.lineNo.toLong())
        statement.bindText(3, entity.lineKey)
        statement.bindText(4, entity.name)
        // Nullable fields need an explicit bindNull, since bindText takes a non-null String; the
        // same pattern repeats for every optional column in this class.
        val _tmpArticle: String? = entity.article
        if (_tmpArticle == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpArticle)
        }
        val _tmpCharacteristicName: String? = entity.characteristicName
        if (_tmpCharacteristicName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCharacteristicName)
        }
        statement.bindDouble(7, entity.expectedQty)
        statement.bindText(8, entity.unit)
        // SQLite has no boolean type, so marked is stored as 1 or 0; the readers in lines and
        // linesOnce turn any non-zero value back into true.
        val _tmp: Int = if (entity.marked) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindDouble(10, entity.pickedBarcodesQty)
      }
    }
    this.__insertAdapterOfTaskKeyEntity = object : EntityInsertAdapter<TaskKeyEntity>() {
      // Same abort-on-conflict rule as task_lines: a duplicate key in one keys list fails the
      // whole insertKeys call.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `task_keys` (`taskId`,`lineNo`,`key`,`barcode`,`unitsPerPack`,`source`,`device`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskKeyEntity) {
        statement.bindText(1, entity.taskId)
        statement.bindLong(2, entity.lineNo.toLong())
        statement.bindText(3, entity.key)
        val _tmpBarcode: String? = entity.barcode
        if (_tmpBarcode == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBarcode)
        }
        // unitsPerPack is an optional Double; when present it is stored as a REAL, and when absent
        // it is stored as NULL rather than 0.0, so readers can tell the two apart.
        val _tmpUnitsPerPack: Double? = entity.unitsPerPack
        if (_tmpUnitsPerPack == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpUnitsPerPack)
        }
        statement.bindText(6, entity.source)
        val _tmpDevice: String? = entity.device
        if (_tmpDevice == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDevice)
        }
      }
    }
    this.__insertAdapterOfTaskPickedCisEntity = object : EntityInsertAdapter<TaskPickedCisEntity>() {
      // Three columns only, all non-null; a repeated cis for the same task is rejected only if the
      // table declares a matching unique key.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `task_picked_cis` (`taskId`,`lineNo`,`cis`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskPickedCisEntity) {
        statement.bindText(1, entity.taskId)
        statement.bindLong(2, entity.lineNo.toLong())
        statement.bindText(3, entity.cis)
      }
    }
    this.__insertAdapterOfTaskBindingEntity = object : EntityInsertAdapter<TaskBindingEntity>() {
      // The binding id is supplied by the caller and written as text, so inserting the same id
      // twice aborts instead of creating a second row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `task_bindings` (`id`,`taskId`,`lineNo`,`key`,`source`,`unitsPerPack`,`boundAt`,`voidedAt`,`syncState`,`syncError`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskBindingEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.taskId)
        statement.bindLong(3, entity.lineNo.toLong())
        statement.bindText(4, entity.key)
        statement.bindText(5, entity.source)
        val _tmpUnitsPerPack: Double? = entity.unitsPerPack
        if (_tmpUnitsPerPack == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpUnitsPerPack)
        }
        // boundAt is the ordering key for bindings, bindingsOnce and pendingBindings, so it
        // decides which pending binding is sent first.
        statement.bindLong(7, entity.boundAt)
        // A freshly inserted binding normally carries voidedAt null; voidBinding and
        // voidTaskBindings set it later and only while it is still null.
        val _tmpVoidedAt: Long? = entity.voidedAt
        if (_tmpVoidedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpVoidedAt)
        }
        // syncState is written as a plain integer; the rest of this class filters on 0 and 2 and
        // markBindingSynced writes 1, so new values must be checked against those queries.
        statement.bindLong(9, entity.syncState.toLong())
        val _tmpSyncError: String? = entity.syncError
        if (_tmpSyncError == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSyncError)
        }
      }
    }
    // Room's upsert adapter runs the INSERT first and falls back to the UPDATE when the insert
    // hits a unique-constraint conflict on the task id. The task row is therefore updated in
    // place, with no delete and re-insert.
    this.__upsertAdapterOfTaskEntity = EntityUpsertAdapter<TaskEntity>(object : EntityInsertAdapter<TaskEntity>() {
      // Plain INSERT with no conflict clause, so a duplicate id raises the constraint error that
      // triggers the UPDATE branch below.
      protected override fun createQuery(): String = "INSERT INTO `tasks` (`id`,`title`,`comment`,`status`,`warehouseName`,`updatedAt`,`etag`,`fetchedAt`,`linesTotal`,`kind`,`sourceTitle`,`sourceBarcodes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        val _tmpComment: String? = entity.comment
        if (_tmpComment == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpComment)
        }
        statement.bindText(4, entity.status)
        val _tmpWarehouseName: String? = entity.warehouseName
        if (_tmpWarehouseName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpWarehouseName)
        }
        statement.bindLong(6, entity.updatedAt)
        val _tmpEtag: String? = entity.etag
        if (_tmpEtag == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpEtag)
        }
        statement.bindLong(8, entity.fetchedAt)
        statement.bindLong(9, entity.linesTotal.toLong())
        statement.bindText(10, entity.kind)
        // sourceTitle and sourceBarcodes are optional text; tasksWithSourceBarcodes later skips
        // rows where sourceBarcodes is NULL or empty.
        val _tmpSourceTitle: String? = entity.sourceTitle
        if (_tmpSourceTitle == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSourceTitle)
        }
        val _tmpSourceBarcodes: String? = entity.sourceBarcodes
        if (_tmpSourceBarcodes == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSourceBarcodes)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<TaskEntity>() {
      // Rewrites every column, including comment and etag, from the passed entity; unlike
      // updateSummary, a null in the entity clears the stored value.
      protected override fun createQuery(): String = "UPDATE `tasks` SET `id` = ?,`title` = ?,`comment` = ?,`status` = ?,`warehouseName` = ?,`updatedAt` = ?,`etag` = ?,`fetchedAt` = ?,`linesTotal` = ?,`kind` = ?,`sourceTitle` = ?,`sourceBarcodes` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        val _tmpComment: String? = entity.comment
        if (_tmpComment == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpComment)
        }
        statement.bindText(4, entity.status)
        val _tmpWarehouseName: String? = entity.warehouseName
        if (_tmpWarehouseName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpWarehouseName)
        }
        statement.bindLong(6, entity.updatedAt)
        val _tmpEtag: String? = entity.etag
        if (_tmpEtag == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpEtag)
        }
        statement.bindLong(8, entity.fetchedAt)
        statement.bindLong(9, entity.linesTotal.toLong())
        statement.bindText(10, entity.kind)
        val _tmpSourceTitle: String? = entity.sourceTitle
        if (_tmpSourceTitle == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSourceTitle)
        }
        val _tmpSourceBarcodes: String? = entity.sourceBarcodes
        if (_tmpSourceBarcodes == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSourceBarcodes)
        }
        // The id is bound twice, once as the new value of the id column at index 1 and once for
        // the WHERE match at index 13, because the statement has thirteen placeholders for twelve
        // columns.
        statement.bindText(13, entity.id)
      }
    })
  }

  /**
   * Read-only false and in-transaction true: all lines in the list are committed together, and an
   * abort on any one leaves none of them stored. An empty list writes nothing.
   */
  public override suspend fun insertLines(lines: List<TaskLineEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskLineEntity.insert(_connection, lines)
  }

  /**
   * Same all-or-nothing behaviour as insertLines, applied to task_keys.
   */
  public override suspend fun insertKeys(keys: List<TaskKeyEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskKeyEntity.insert(_connection, keys)
  }

  /**
   * Same all-or-nothing behaviour as insertLines, applied to task_picked_cis.
   */
  public override suspend fun insertPicked(picked: List<TaskPickedCisEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskPickedCisEntity.insert(_connection, picked)
  }

  /**
   * Inserts one binding in its own transaction; the new row is picked up by pendingBindings and
   * the Flow readers once the transaction commits.
   */
  public override suspend fun insertBinding(binding: TaskBindingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskBindingEntity.insert(_connection, binding)
  }

  /**
   * Wraps TaskDao's own replaceTask body in a single transaction. Whatever reads and writes that
   * body makes are committed together, or rolled back together if it throws, and observers of the
   * task tables see only the final state.
   */
  public override suspend fun replaceTask(
    task: TaskEntity,
    lines: List<TaskLineEntity>,
    keys: List<TaskKeyEntity>,
    picked: List<TaskPickedCisEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    // Calls the interface body, not this class, so the transaction boundary sits here and the DAO
    // calls inside it join the open transaction.
    super@TaskDao_Impl.replaceTask(task, lines, keys, picked)
  }

  /**
   * Inserts the task, or overwrites all its columns when the id already exists; see the upsert
   * adapter for the conflict rule.
   */
  public override suspend fun upsertTask(task: TaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTaskEntity.upsert(_connection, task)
  }

  /**
   * Emits the task list to show: every task that is open or in progress, plus any task that still
   * has an open or unsent session, a pending scan event or a pending binding. Each TaskListItem
   * carries the task and five counters computed per row. The list is newest updatedAt first.
   */
  public override fun visibleTasks(): Flow<List<TaskListItem>> {
    // Each derived column is a correlated subquery on t.id. openSessionId is the newest session
    // with closedAt NULL, or NULL if none. pendingScans adds scan events in syncState 0 to
    // bindings in syncState 0; for example 3 events plus 2 bindings give 5. rejected adds events
    // and bindings in syncState 2. myScans counts events with voidedAt NULL, whatever their sync
    // state. A task whose only leftovers are rejected rows is not kept visible by the WHERE
    // clause.
    val _sql: String = """
        |
        |        SELECT t.*,
        |            (SELECT s.id FROM sessions s WHERE s.taskId = t.id AND s.closedAt IS NULL
        |             ORDER BY s.createdAt DESC LIMIT 1) AS openSessionId,
        |            (SELECT COUNT(*) FROM scan_events e JOIN sessions s ON s.id = e.sessionId
        |             WHERE s.taskId = t.id AND e.syncState = 0)
        |          + (SELECT COUNT(*) FROM task_bindings b WHERE b.taskId = t.id AND b.syncState = 0) AS pendingScans,
        |            (SELECT COUNT(*) FROM sessions s WHERE s.taskId = t.id AND s.syncState = 0) AS pendingSessions,
        |            (SELECT COUNT(*) FROM scan_events e JOIN sessions s ON s.id = e.sessionId
        |             WHERE s.taskId = t.id AND e.syncState = 2)
        |              + (SELECT COUNT(*) FROM task_bindings b WHERE b.taskId = t.id AND b.syncState = 2) AS rejected,
        |            (SELECT COUNT(*) FROM scan_events e JOIN sessions s ON s.id = e.sessionId
        |             WHERE s.taskId = t.id AND e.voidedAt IS NULL) AS myScans
        |        FROM tasks t
        |        -- Задание видно, пока открыто, пока идёт мой сбор и пока по нему есть неотправленное:
        |        -- кладовщик должен видеть, что ещё не ушло на сервер.
        |        WHERE t.status IN ('open', 'in_progress')
        |           OR EXISTS (SELECT 1 FROM sessions s WHERE s.taskId = t.id AND (s.closedAt IS NULL OR s.syncState = 0))
        |           OR EXISTS (SELECT 1 FROM scan_events e JOIN sessions s ON s.id = e.sessionId
        |                      WHERE s.taskId = t.id AND e.syncState = 0)
        |           OR EXISTS (SELECT 1 FROM task_bindings b WHERE b.taskId = t.id AND b.syncState = 0)
        |        ORDER BY t.updatedAt DESC
        |        
        """.trimMargin()
    // The watch list names every table the SQL reads, so a change to any of them re-runs the whole
    // query and emits a fresh list. A table added to the SQL but not to this array would leave the
    // list stale after changes to it.
    return createFlow(__db, false, arrayOf("sessions", "scan_events", "task_bindings", "tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, before the row loop; a name missing
        // from the result, for example after renaming a column, throws here on the first emission.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfWarehouseName: Int = getColumnIndexOrThrow(_stmt, "warehouseName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfLinesTotal: Int = getColumnIndexOrThrow(_stmt, "linesTotal")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceTitle: Int = getColumnIndexOrThrow(_stmt, "sourceTitle")
        val _columnIndexOfSourceBarcodes: Int = getColumnIndexOrThrow(_stmt, "sourceBarcodes")
        val _columnIndexOfOpenSessionId: Int = getColumnIndexOrThrow(_stmt, "openSessionId")
        val _columnIndexOfPendingScans: Int = getColumnIndexOrThrow(_stmt, "pendingScans")
        val _columnIndexOfPendingSessions: Int = getColumnIndexOrThrow(_stmt, "pendingSessions")
        val _columnIndexOfRejected: Int = getColumnIndexOrThrow(_stmt, "rejected")
        val _columnIndexOfMyScans: Int = getColumnIndexOrThrow(_stmt, "myScans")
        val _result: MutableList<TaskListItem> = mutableListOf()
        // step returns false after the last row, so a database with no visible tasks emits an
        // empty list, not null.
        while (_stmt.step()) {
          val _tmpTask: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpComment: String?
          if (_stmt.isNull(_columnIndexOfComment)) {
            _tmpComment = null
          } else {
            _tmpComment = _stmt.getText(_columnIndexOfComment)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpWarehouseName: String?
          if (_stmt.isNull(_columnIndexOfWarehouseName)) {
            _tmpWarehouseName = null
          } else {
            _tmpWarehouseName = _stmt.getText(_columnIndexOfWarehouseName)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEtag: String?
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          }
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpLinesTotal: Int
          // Integer columns come back as Long and are narrowed with toInt, which keeps only the
          // low 32 bits for values outside the Int range.
          _tmpLinesTotal = _stmt.getLong(_columnIndexOfLinesTotal).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTitle)) {
            _tmpSourceTitle = null
          } else {
            _tmpSourceTitle = _stmt.getText(_columnIndexOfSourceTitle)
          }
          val _tmpSourceBarcodes: String?
          if (_stmt.isNull(_columnIndexOfSourceBarcodes)) {
            _tmpSourceBarcodes = null
          } else {
            _tmpSourceBarcodes = _stmt.getText(_columnIndexOfSourceBarcodes)
          }
          // Arguments are positional and must match TaskEntity's constructor order; t.* supplies
          // these twelve columns and the computed aliases follow them.
          _tmpTask = TaskEntity(_tmpId,_tmpTitle,_tmpComment,_tmpStatus,_tmpWarehouseName,_tmpUpdatedAt,_tmpEtag,_tmpFetchedAt,_tmpLinesTotal,_tmpKind,_tmpSourceTitle,_tmpSourceBarcodes)
          // NULL here means the task has no session with closedAt NULL at the moment of the query.
          val _tmpOpenSessionId: String?
          if (_stmt.isNull(_columnIndexOfOpenSessionId)) {
            _tmpOpenSessionId = null
          } else {
            _tmpOpenSessionId = _stmt.getText(_columnIndexOfOpenSessionId)
          }
          val _tmpPendingScans: Int
          // COUNT(*) never yields NULL, so the counters are read directly without an isNull check;
          // a task with nothing pending reads 0.
          _tmpPendingScans = _stmt.getLong(_columnIndexOfPendingScans).toInt()
          val _tmpPendingSessions: Int
          _tmpPendingSessions = _stmt.getLong(_columnIndexOfPendingSessions).toInt()
          val _tmpRejected: Int
          _tmpRejected = _stmt.getLong(_columnIndexOfRejected).toInt()
          val _tmpMyScans: Int
          _tmpMyScans = _stmt.getLong(_columnIndexOfMyScans).toInt()
          // The five derived values travel alongside the entity rather than inside it, so
          // TaskEntity stays a plain row of the tasks table.
          _result.add(TaskListItem(_tmpTask,_tmpOpenSessionId,_tmpPendingScans,_tmpPendingSessions,_tmpRejected,_tmpMyScans))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup of a task by id; returns null when no row matches.
   */
  public override suspend fun task(id: String): TaskEntity? {
    val _sql: String = "SELECT * FROM tasks WHERE id = ?"
    // Read-only true and in-transaction false: the query takes a reader connection and does not
    // open a transaction for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfWarehouseName: Int = getColumnIndexOrThrow(_stmt, "warehouseName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfLinesTotal: Int = getColumnIndexOrThrow(_stmt, "linesTotal")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceTitle: Int = getColumnIndexOrThrow(_stmt, "sourceTitle")
        val _columnIndexOfSourceBarcodes: Int = getColumnIndexOrThrow(_stmt, "sourceBarcodes")
        val _result: TaskEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpComment: String?
          if (_stmt.isNull(_columnIndexOfComment)) {
            _tmpComment = null
          } else {
            _tmpComment = _stmt.getText(_columnIndexOfComment)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpWarehouseName: String?
          if (_stmt.isNull(_columnIndexOfWarehouseName)) {
            _tmpWarehouseName = null
          } else {
            _tmpWarehouseName = _stmt.getText(_columnIndexOfWarehouseName)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEtag: String?
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          }
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpLinesTotal: Int
          _tmpLinesTotal = _stmt.getLong(_columnIndexOfLinesTotal).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTitle)) {
            _tmpSourceTitle = null
          } else {
            _tmpSourceTitle = _stmt.getText(_columnIndexOfSourceTitle)
          }
          val _tmpSourceBarcodes: String?
          if (_stmt.isNull(_columnIndexOfSourceBarcodes)) {
            _tmpSourceBarcodes = null
          } else {
            _tmpSourceBarcodes = _stmt.getText(_columnIndexOfSourceBarcodes)
          }
          _result = TaskEntity(_tmpId,_tmpTitle,_tmpComment,_tmpStatus,_tmpWarehouseName,_tmpUpdatedAt,_tmpEtag,_tmpFetchedAt,_tmpLinesTotal,_tmpKind,_tmpSourceTitle,_tmpSourceBarcodes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits three counters for one task: pending scans (unsent scan events plus unsent bindings),
   * unsent sessions, and rejected scans plus rejected bindings. The arithmetic matches the
   * per-task columns of visibleTasks; for example 1 pending event, 4 pending bindings, 0 rejected
   * give scans 5, rejected 0.
   */
  public override fun pending(taskId: String): Flow<TaskPending> {
    val _sql: String = """
        |
        |        SELECT
        |            (SELECT COUNT(*) FROM scan_events e JOIN sessions s ON s.id = e.sessionId
        |             WHERE s.taskId = ? AND e.syncState = 0)
        |              + (SELECT COUNT(*) FROM task_bindings b WHERE b.taskId = ? AND b.syncState = 0) AS scans,
        |            (SELECT COUNT(*) FROM sessions s WHERE s.taskId = ? AND s.syncState = 0) AS sessions,
        |            (SELECT COUNT(*) FROM scan_events e JOIN sessions s ON s.id = e.sessionId
        |             WHERE s.taskId = ? AND e.syncState = 2)
        |              + (SELECT COUNT(*) FROM task_bindings b WHERE b.taskId = ? AND b.syncState = 2) AS rejected
        |        
        """.trimMargin()
    // The tasks table is not in the watch list because this SQL never reads it; a task row
    // changing alone does not re-emit.
    return createFlow(__db, false, arrayOf("scan_events", "sessions", "task_bindings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The SQL has five placeholders, one per subquery, and each must receive the same taskId
        // or the counters would mix tasks.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        _argIndex = 2
        _stmt.bindText(_argIndex, taskId)
        _argIndex = 3
        _stmt.bindText(_argIndex, taskId)
        _argIndex = 4
        _stmt.bindText(_argIndex, taskId)
        _argIndex = 5
        _stmt.bindText(_argIndex, taskId)
        val _result: TaskPending
        // A SELECT made only of scalar subqueries returns exactly one row, so the result is read
        // by column position 0, 1 and 2 in the order the aliases appear.
        if (_stmt.step()) {
          val _tmpScans: Int
          _tmpScans = _stmt.getLong(0).toInt()
          val _tmpSessions: Int
          _tmpSessions = _stmt.getLong(1).toInt()
          val _tmpRejected: Int
          _tmpRejected = _stmt.getLong(2).toInt()
          _result = TaskPending(_tmpScans,_tmpSessions,_tmpRejected)
        } else {
          // Reached only if the statement yields no row, which a SELECT of scalar subqueries does
          // not do; the error then surfaces through the Flow's collector.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'ru.obrizo.collector.`data`.TaskPending'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable form of task: emits the current row for id, or null when the task is missing or
   * later deleted, and re-emits on every change to the tasks table, even changes to other task
   * rows.
   */
  public override fun taskFlow(id: String): Flow<TaskEntity?> {
    val _sql: String = "SELECT * FROM tasks WHERE id = ?"
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfWarehouseName: Int = getColumnIndexOrThrow(_stmt, "warehouseName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfLinesTotal: Int = getColumnIndexOrThrow(_stmt, "linesTotal")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceTitle: Int = getColumnIndexOrThrow(_stmt, "sourceTitle")
        val _columnIndexOfSourceBarcodes: Int = getColumnIndexOrThrow(_stmt, "sourceBarcodes")
        val _result: TaskEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpComment: String?
          if (_stmt.isNull(_columnIndexOfComment)) {
            _tmpComment = null
          } else {
            _tmpComment = _stmt.getText(_columnIndexOfComment)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpWarehouseName: String?
          if (_stmt.isNull(_columnIndexOfWarehouseName)) {
            _tmpWarehouseName = null
          } else {
            _tmpWarehouseName = _stmt.getText(_columnIndexOfWarehouseName)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEtag: String?
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          }
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpLinesTotal: Int
          _tmpLinesTotal = _stmt.getLong(_columnIndexOfLinesTotal).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTitle)) {
            _tmpSourceTitle = null
          } else {
            _tmpSourceTitle = _stmt.getText(_columnIndexOfSourceTitle)
          }
          val _tmpSourceBarcodes: String?
          if (_stmt.isNull(_columnIndexOfSourceBarcodes)) {
            _tmpSourceBarcodes = null
          } else {
            _tmpSourceBarcodes = _stmt.getText(_columnIndexOfSourceBarcodes)
          }
          _result = TaskEntity(_tmpId,_tmpTitle,_tmpComment,_tmpStatus,_tmpWarehouseName,_tmpUpdatedAt,_tmpEtag,_tmpFetchedAt,_tmpLinesTotal,_tmpKind,_tmpSourceTitle,_tmpSourceBarcodes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the lines of one task sorted by lineNo and re-emits on any change to task_lines; a task
   * with no lines emits an empty list.
   */
  public override fun lines(taskId: String): Flow<List<TaskLineEntity>> {
    val _sql: String = "SELECT * FROM task_lines WHERE taskId = ? ORDER BY lineNo"
    return createFlow(__db, false, arrayOf("task_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfLineNo: Int = getColumnIndexOrThrow(_stmt, "lineNo")
        val _columnIndexOfLineKey: Int = getColumnIndexOrThrow(_stmt, "lineKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArticle: Int = getColumnIndexOrThrow(_stmt, "article")
        val _columnIndexOfCharacteristicName: Int = getColumnIndexOrThrow(_stmt, "characteristicName")
        val _columnIndexOfExpectedQty: Int = getColumnIndexOrThrow(_stmt, "expectedQty")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfMarked: Int = getColumnIndexOrThrow(_stmt, "marked")
        val _columnIndexOfPickedBarcodesQty: Int = getColumnIndexOrThrow(_stmt, "pickedBarcodesQty")
        val _result: MutableList<TaskLineEntity> = mutableListOf()
        // Rows are mapped one by one into a fresh list per run, so each emission is a separate
        // list object.
        while (_stmt.step()) {
          val _item: TaskLineEntity
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpLineNo: Int
          _tmpLineNo = _stmt.getLong(_columnIndexOfLineNo).toInt()
          val _tmpLineKey: String
          _tmpLineKey = _stmt.getText(_columnIndexOfLineKey)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpArticle: String?
          if (_stmt.isNull(_columnIndexOfArticle)) {
            _tmpArticle = null
          } else {
            _tmpArticle = _stmt.getText(_columnIndexOfArticle)
          }
          val _tmpCharacteristicName: String?
          if (_stmt.isNull(_columnIndexOfCharacteristicName)) {
            _tmpCharacteristicName = null
          } else {
            _tmpCharacteristicName = _stmt.getText(_columnIndexOfCharacteristicName)
          }
          val _tmpExpectedQty: Double
          _tmpExpectedQty = _stmt.getDouble(_columnIndexOfExpectedQty)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpMarked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMarked).toInt()
          // Any non-zero stored value reads as marked; only 0 reads as false.
          _tmpMarked = _tmp != 0
          val _tmpPickedBarcodesQty: Double
          _tmpPickedBarcodesQty = _stmt.getDouble(_columnIndexOfPickedBarcodesQty)
          _item = TaskLineEntity(_tmpTaskId,_tmpLineNo,_tmpLineKey,_tmpName,_tmpArticle,_tmpCharacteristicName,_tmpExpectedQty,_tmpUnit,_tmpMarked,_tmpPickedBarcodesQty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with the same SQL and ordering as lines, for callers that need a snapshot rather
   * than a stream.
   */
  public override suspend fun linesOnce(taskId: String): List<TaskLineEntity> {
    val _sql: String = "SELECT * FROM task_lines WHERE taskId = ? ORDER BY lineNo"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfLineNo: Int = getColumnIndexOrThrow(_stmt, "lineNo")
        val _columnIndexOfLineKey: Int = getColumnIndexOrThrow(_stmt, "lineKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArticle: Int = getColumnIndexOrThrow(_stmt, "article")
        val _columnIndexOfCharacteristicName: Int = getColumnIndexOrThrow(_stmt, "characteristicName")
        val _columnIndexOfExpectedQty: Int = getColumnIndexOrThrow(_stmt, "expectedQty")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfMarked: Int = getColumnIndexOrThrow(_stmt, "marked")
        val _columnIndexOfPickedBarcodesQty: Int = getColumnIndexOrThrow(_stmt, "pickedBarcodesQty")
        val _result: MutableList<TaskLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskLineEntity
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpLineNo: Int
          _tmpLineNo = _stmt.getLong(_columnIndexOfLineNo).toInt()
          val _tmpLineKey: String
          _tmpLineKey = _stmt.getText(_columnIndexOfLineKey)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpArticle: String?
          if (_stmt.isNull(_columnIndexOfArticle)) {
            _tmpArticle = null
          } else {
            _tmpArticle = _stmt.getText(_columnIndexOfArticle)
          }
          val _tmpCharacteristicName: String?
          if (_stmt.isNull(_columnIndexOfCharacteristicName)) {
            _tmpCharacteristicName = null
          } else {
            _tmpCharacteristicName = _stmt.getText(_columnIndexOfCharacteristicName)
          }
          val _tmpExpectedQty: Double
          _tmpExpectedQty = _stmt.getDouble(_columnIndexOfExpectedQty)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpMarked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMarked).toInt()
          _tmpMarked = _tmp != 0
          val _tmpPickedBarcodesQty: Double
          _tmpPickedBarcodesQty = _stmt.getDouble(_columnIndexOfPickedBarcodesQty)
          _item = TaskLineEntity(_tmpTaskId,_tmpLineNo,_tmpLineKey,_tmpName,_tmpArticle,_tmpCharacteristicName,_tmpExpectedQty,_tmpUnit,_tmpMarked,_tmpPickedBarcodesQty)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every key row for the task; the SQL has no ORDER BY, so consumers must not rely on the
   * row order.
   */
  public override fun keys(taskId: String): Flow<List<TaskKeyEntity>> {
    val _sql: String = "SELECT * FROM task_keys WHERE taskId = ?"
    return createFlow(__db, false, arrayOf("task_keys")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfLineNo: Int = getColumnIndexOrThrow(_stmt, "lineNo")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfUnitsPerPack: Int = getColumnIndexOrThrow(_stmt, "unitsPerPack")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _result: MutableList<TaskKeyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskKeyEntity
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpLineNo: Int
          _tmpLineNo = _stmt.getLong(_columnIndexOfLineNo).toInt()
          val _tmpKey: String
          // key is read as non-null text; a NULL stored in this column would not fit the non-null
          // String it is assigned to.
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          // unitsPerPack stays null when the stored value is NULL, so a missing pack size is not
          // confused with 0.0.
          val _tmpUnitsPerPack: Double?
          if (_stmt.isNull(_columnIndexOfUnitsPerPack)) {
            _tmpUnitsPerPack = null
          } else {
            _tmpUnitsPerPack = _stmt.getDouble(_columnIndexOfUnitsPerPack)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpDevice: String?
          if (_stmt.isNull(_columnIndexOfDevice)) {
            _tmpDevice = null
          } else {
            _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          }
          _item = TaskKeyEntity(_tmpTaskId,_tmpLineNo,_tmpKey,_tmpBarcode,_tmpUnitsPerPack,_tmpSource,_tmpDevice)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot form of keys with the same unordered result.
   */
  public override suspend fun keysOnce(taskId: String): List<TaskKeyEntity> {
    val _sql: String = "SELECT * FROM task_keys WHERE taskId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfLineNo: Int = getColumnIndexOrThrow(_stmt, "lineNo")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfUnitsPerPack: Int = getColumnIndexOrThrow(_stmt, "unitsPerPack")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _result: MutableList<TaskKeyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskKeyEntity
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpLineNo: Int
          _tmpLineNo = _stmt.getLong(_columnIndexOfLineNo).toInt()
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpUnitsPerPack: Double?
          if (_stmt.isNull(_columnIndexOfUnitsPerPack)) {
            _tmpUnitsPerPack = null
          } else {
            _tmpUnitsPerPack = _stmt.getDouble(_columnIndexOfUnitsPerPack)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpDevice: String?
          if (_stmt.isNull(_columnIndexOfDevice)) {
            _tmpDevice = null
          } else {
            _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          }
          _item = TaskKeyEntity(_tmpTaskId,_tmpLineNo,_tmpKey,_tmpBarcode,_tmpUnitsPerPack,_tmpSource,_tmpDevice)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the picked cis rows for the task, in whatever order SQLite returns them, whenever
   * task_picked_cis changes.
   */
  public override fun picked(taskId: String): Flow<List<TaskPickedCisEntity>> {
    val _sql: String = "SELECT * FROM task_picked_cis WHERE taskId = ?"
    return createFlow(__db, false, arrayOf("task_picked_cis")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfLineNo: Int = getColumnIndexOrThrow(_stmt, "lineNo")
        val _columnIndexOfCis: Int = getColumnIndexOrThrow(_stmt, "cis")
        val _result: MutableList<TaskPickedCisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskPickedCisEntity
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpLineNo: Int
          _tmpLineNo = _stmt.getLong(_columnIndexOfLineNo).toInt()
          val _tmpCis: String
          _tmpCis = _stmt.getText(_columnIndexOfCis)
          _item = TaskPickedCisEntity(_tmpTaskId,_tmpLineNo,_tmpCis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot form of picked.
   */
  public override suspend fun pickedOnce(taskId: String): List<TaskPickedCisEntity> {
    val _sql: String = "SELECT * FROM task_picked_cis WHERE taskId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfLineNo: Int = getColumnIndexOrThrow(_stmt, "lineNo")
        val _columnIndexOfCis: Int = getColumnIndexOrThrow(_stmt, "cis")
        val _result: MutableList<TaskPickedCisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskPickedCisEntity
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpLineNo: Int
          _tmpLineNo = _stmt.getLong(_columnIndexOfLineNo).toInt()
          val _tmpCis: String
          _tmpCis = _stmt.getText(_columnIndexOfCis)
          _item = TaskPickedCisEntity(_tmpTaskId,_tmpLineNo,_tmpCis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every task whose sourceBarcodes is present; rows where it is NULL or the empty string
   * are filtered out by SQL, so each returned entity carries a non-empty sourceBarcodes.
   */
  public override suspend fun tasksWithSourceBarcodes(): List<TaskEntity> {
    val _sql: String = "SELECT * FROM tasks WHERE sourceBarcodes IS NOT NULL AND sourceBarcodes != ''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfWarehouseName: Int = getColumnIndexOrThrow(_stmt, "warehouseName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfLinesTotal: Int = getColumnIndexOrThrow(_stmt, "linesTotal")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceTitle: Int = getColumnIndexOrThrow(_stmt, "sourceTitle")
        val _columnIndexOfSourceBarcodes: Int = getColumnIndexOrThrow(_stmt, "sourceBarcodes")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpComment: String?
          if (_stmt.isNull(_columnIndexOfComment)) {
            _tmpComment = null
          } else {
            _tmpComment = _stmt.getText(_columnIndexOfComment)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpWarehouseName: String?
          if (_stmt.isNull(_columnIndexOfWarehouseName)) {
            _tmpWarehouseName = null
          } else {
            _tmpWarehouseName = _stmt.getText(_columnIndexOfWarehouseName)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEtag: String?
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          }
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpLinesTotal: Int
          _tmpLinesTotal = _stmt.getLong(_columnIndexOfLinesTotal).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTitle)) {
            _tmpSourceTitle = null
          } else {
            _tmpSourceTitle = _stmt.getText(_columnIndexOfSourceTitle)
          }
          val _tmpSourceBarcodes: String?
          if (_stmt.isNull(_columnIndexOfSourceBarcodes)) {
            _tmpSourceBarcodes = null
          } else {
            _tmpSourceBarcodes = _stmt.getText(_columnIndexOfSourceBarcodes)
          }
          _item = TaskEntity(_tmpId,_tmpTitle,_tmpComment,_tmpStatus,_tmpWarehouseName,_tmpUpdatedAt,_tmpEtag,_tmpFetchedAt,_tmpLinesTotal,_tmpKind,_tmpSourceTitle,_tmpSourceBarcodes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the ids of tasks whose status is 'open' or 'in_progress'; markClosed moves tasks out of
   * this set and deleteStale only removes tasks outside it.
   */
  public override suspend fun openTaskIds(): List<String> {
    val _sql: String = "SELECT id FROM tasks WHERE status IN ('open', 'in_progress')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so it is read by position 0 rather than by name.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest session for the task whose closedAt is NULL, or null if every session is
   * closed. When several open sessions exist only the one with the latest createdAt is returned;
   * ties on createdAt leave the choice to SQLite.
   */
  public override suspend fun openSession(taskId: String): SessionEntity? {
    val _sql: String = "SELECT * FROM sessions WHERE taskId = ? AND closedAt IS NULL ORDER BY createdAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpClosedAt: Long?
          if (_stmt.isNull(_columnIndexOfClosedAt)) {
            _tmpClosedAt = null
          } else {
            _tmpClosedAt = _stmt.getLong(_columnIndexOfClosedAt)
          }
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          // taskId is nullable in the session row even though the query matched on it;
          // taskIdsOfSessions filters such NULLs out explicitly.
          val _tmpTaskId: String?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          }
          _result = SessionEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpClosedAt,_tmpSyncState,_tmpTaskId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable form of openSession, re-run whenever the sessions table changes, for example when a
   * session is closed and the emission turns to null or to an older open session.
   */
  public override fun openSessionFlow(taskId: String): Flow<SessionEntity?> {
    val _sql: String = "SELECT * FROM sessions WHERE taskId = ? AND closedAt IS NULL ORDER BY createdAt DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpClosedAt: Long?
          if (_stmt.isNull(_columnIndexOfClosedAt)) {
            _tmpClosedAt = null
          } else {
            _tmpClosedAt = _stmt.getLong(_columnIndexOfClosedAt)
          }
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpTaskId: String?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          }
          _result = SessionEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpClosedAt,_tmpSyncState,_tmpTaskId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the scan events of every session linked to the task, leaving out voided events and
   * sorting by scannedAt ascending. The join means events of sessions with another or a NULL
   * taskId never appear.
   */
  public override fun taskEvents(taskId: String): Flow<List<ScanEventEntity>> {
    val _sql: String = """
        |SELECT e.* FROM scan_events e JOIN sessions s ON s.id = e.sessionId
        |           WHERE s.taskId = ? AND e.voidedAt IS NULL ORDER BY e.scannedAt
        """.trimMargin()
    // Both joined tables are watched, so re-linking a session to a task or voiding an event both
    // refresh the list.
    return createFlow(__db, false, arrayOf("scan_events", "sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfScannedAt: Int = getColumnIndexOrThrow(_stmt, "scannedAt")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _columnIndexOfSymbology: Int = getColumnIndexOrThrow(_stmt, "symbology")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfGtin: Int = getColumnIndexOrThrow(_stmt, "gtin")
        val _columnIndexOfSerial: Int = getColumnIndexOrThrow(_stmt, "serial")
        val _columnIndexOfSscc: Int = getColumnIndexOrThrow(_stmt, "sscc")
        val _columnIndexOfCis: Int = getColumnIndexOrThrow(_stmt, "cis")
        val _columnIndexOfCanonical: Int = getColumnIndexOrThrow(_stmt, "canonical")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfHasCryptoTail: Int = getColumnIndexOrThrow(_stmt, "hasCryptoTail")
        val _columnIndexOfReconstructed: Int = getColumnIndexOrThrow(_stmt, "reconstructed")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfDuplicate: Int = getColumnIndexOrThrow(_stmt, "duplicate")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voidedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfWarningCode: Int = getColumnIndexOrThrow(_stmt, "warningCode")
        val _columnIndexOfWarningMessage: Int = getColumnIndexOrThrow(_stmt, "warningMessage")
        val _result: MutableList<ScanEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScanEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpScannedAt: Long
          _tmpScannedAt = _stmt.getLong(_columnIndexOfScannedAt)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpRaw: String
          _tmpRaw = _stmt.getText(_columnIndexOfRaw)
          val _tmpSymbology: String?
          if (_stmt.isNull(_columnIndexOfSymbology)) {
            _tmpSymbology = null
          } else {
            _tmpSymbology = _stmt.getText(_columnIndexOfSymbology)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpGtin: String?
          if (_stmt.isNull(_columnIndexOfGtin)) {
            _tmpGtin = null
          } else {
            _tmpGtin = _stmt.getText(_columnIndexOfGtin)
          }
          val _tmpSerial: String?
          if (_stmt.isNull(_columnIndexOfSerial)) {
            _tmpSerial = null
          } else {
            _tmpSerial = _stmt.getText(_columnIndexOfSerial)
          }
          val _tmpSscc: String?
          if (_stmt.isNull(_columnIndexOfSscc)) {
            _tmpSscc = null
          } else {
            _tmpSscc = _stmt.getText(_columnIndexOfSscc)
          }
          val _tmpCis: String?
          if (_stmt.isNull(_columnIndexOfCis)) {
            _tmpCis = null
          } else {
            _tmpCis = _stmt.getText(_columnIndexOfCis)
          }
          val _tmpCanonical: String?
          if (_stmt.isNull(_columnIndexOfCanonical)) {
            _tmpCanonical = null
          } else {
            _tmpCanonical = _stmt.getText(_columnIndexOfCanonical)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          // Three boolean columns are stored as integers and decoded through separate temporaries
          // (_tmp, _tmp_1, _tmp_2); any non-zero value reads as true.
          val _tmpHasCryptoTail: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasCryptoTail).toInt()
          _tmpHasCryptoTail = _tmp != 0
          val _tmpReconstructed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReconstructed).toInt()
          _tmpReconstructed = _tmp_1 != 0
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpQuantity: Int
          // quantity is stored as an integer and narrowed to Int.
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpDuplicate: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDuplicate).toInt()
          _tmpDuplicate = _tmp_2 != 0
          // Always null in this result, since the WHERE clause keeps only rows with voidedAt NULL;
          // the field is still read so the entity is complete.
          val _tmpVoidedAt: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmpVoidedAt = null
          } else {
            _tmpVoidedAt = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpItemKey: String?
          if (_stmt.isNull(_columnIndexOfItemKey)) {
            _tmpItemKey = null
          } else {
            _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          }
          val _tmpWarningCode: String?
          if (_stmt.isNull(_columnIndexOfWarningCode)) {
            _tmpWarningCode = null
          } else {
            _tmpWarningCode = _stmt.getText(_columnIndexOfWarningCode)
          }
          val _tmpWarningMessage: String?
          if (_stmt.isNull(_columnIndexOfWarningMessage)) {
            _tmpWarningMessage = null
          } else {
            _tmpWarningMessage = _stmt.getText(_columnIndexOfWarningMessage)
          }
          // Twenty-six positional arguments in ScanEventEntity's constructor order; any change to
          // the entity's fields must be mirrored here and in taskEventsOnce.
          _item = ScanEventEntity(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpSource,_tmpDevice,_tmpRaw,_tmpSymbology,_tmpKind,_tmpGtin,_tmpSerial,_tmpSscc,_tmpCis,_tmpCanonical,_tmpBarcode,_tmpHasCryptoTail,_tmpReconstructed,_tmpError,_tmpLocation,_tmpQuantity,_tmpDuplicate,_tmpVoidedAt,_tmpSyncState,_tmpSyncError,_tmpItemKey,_tmpWarningCode,_tmpWarningMessage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot form of taskEvents with identical filtering and ordering.
   */
  public override suspend fun taskEventsOnce(taskId: String): List<ScanEventEntity> {
    val _sql: String = """
        |SELECT e.* FROM scan_events e JOIN sessions s ON s.id = e.sessionId
        |           WHERE s.taskId = ? AND e.voidedAt IS NULL ORDER BY e.scannedAt
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfScannedAt: Int = getColumnIndexOrThrow(_stmt, "scannedAt")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _columnIndexOfSymbology: Int = getColumnIndexOrThrow(_stmt, "symbology")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfGtin: Int = getColumnIndexOrThrow(_stmt, "gtin")
        val _columnIndexOfSerial: Int = getColumnIndexOrThrow(_stmt, "serial")
        val _columnIndexOfSscc: Int = getColumnIndexOrThrow(_stmt, "sscc")
        val _columnIndexOfCis: Int = getColumnIndexOrThrow(_stmt, "cis")
        val _columnIndexOfCanonical: Int = getColumnIndexOrThrow(_stmt, "canonical")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfHasCryptoTail: Int = getColumnIndexOrThrow(_stmt, "hasCryptoTail")
        val _columnIndexOfReconstructed: Int = getColumnIndexOrThrow(_stmt, "reconstructed")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfDuplicate: Int = getColumnIndexOrThrow(_stmt, "duplicate")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voidedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfWarningCode: Int = getColumnIndexOrThrow(_stmt, "warningCode")
        val _columnIndexOfWarningMessage: Int = getColumnIndexOrThrow(_stmt, "warningMessage")
        val _result: MutableList<ScanEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScanEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpScannedAt: Long
          _tmpScannedAt = _stmt.getLong(_columnIndexOfScannedAt)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpRaw: String
          _tmpRaw = _stmt.getText(_columnIndexOfRaw)
          val _tmpSymbology: String?
          if (_stmt.isNull(_columnIndexOfSymbology)) {
            _tmpSymbology = null
          } else {
            _tmpSymbology = _stmt.getText(_columnIndexOfSymbology)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpGtin: String?
          if (_stmt.isNull(_columnIndexOfGtin)) {
            _tmpGtin = null
          } else {
            _tmpGtin = _stmt.getText(_columnIndexOfGtin)
          }
          val _tmpSerial: String?
          if (_stmt.isNull(_columnIndexOfSerial)) {
            _tmpSerial = null
          } else {
            _tmpSerial = _stmt.getText(_columnIndexOfSerial)
          }
          val _tmpSscc: String?
          if (_stmt.isNull(_columnIndexOfSscc)) {
            _tmpSscc = null
          } else {
            _tmpSscc = _stmt.getText(_columnIndexOfSscc)
          }
          val _tmpCis: String?
          if (_stmt.isNull(_columnIndexOfCis)) {
            _tmpCis = null
          } else {
            _tmpCis = _stmt.getText(_columnIndexOfCis)
          }
          val _tmpCanonical: String?
          if (_stmt.isNull(_columnIndexOfCanonical)) {
            _tmpCanonical = null
          } else {
            _tmpCanonical = _stmt.getText(_columnIndexOfCanonical)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpHasCryptoTail: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasCryptoTail).toInt()
          _tmpHasCryptoTail = _tmp != 0
          val _tmpReconstructed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReconstructed).toInt()
          _tmpReconstructed = _tmp_1 != 0
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpDuplicate: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDuplicate).toInt()
          _tmpDuplicate = _tmp_2 != 0
          val _tmpVoidedAt: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmpVoidedAt = null
          } else {
            _tmpVoidedAt = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpItemKey: String?
          if (_stmt.isNull(_columnIndexOfItemKey)) {
            _tmpItemKey = null
          } else {
            _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          }
          val _tmpWarningCode: String?
          if (_stmt.isNull(_columnIndexOfWarningCode)) {
            _tmpWarningCode = null
          } else {
            _tmpWarningCode = _stmt.getText(_columnIndexOfWarningCode)
          }
          val _tmpWarningMessage: String?
          if (_stmt.isNull(_columnIndexOfWarningMessage)) {
            _tmpWarningMessage = null
          } else {
            _tmpWarningMessage = _stmt.getText(_columnIndexOfWarningMessage)
          }
          _item = ScanEventEntity(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpSource,_tmpDevice,_tmpRaw,_tmpSymbology,_tmpKind,_tmpGtin,_tmpSerial,_tmpSscc,_tmpCis,_tmpCanonical,_tmpBarcode,_tmpHasCryptoTail,_tmpReconstructed,_tmpError,_tmpLocation,_tmpQuantity,_tmpDuplicate,_tmpVoidedAt,_tmpSyncState,_tmpSyncError,_tmpItemKey,_tmpWarningCode,_tmpWarningMessage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all bindings of the task ordered by boundAt, voided ones included; callers that want
   * only active bindings must check voidedAt themselves, unlike taskEvents, which filters in SQL.
   */
  public override fun bindings(taskId: String): Flow<List<TaskBindingEntity>> {
    val _sql: String = "SELECT * FROM task_bindings WHERE taskId = ? ORDER BY boundAt"
    return createFlow(__db, false, arrayOf("task_bindings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfLineNo: Int = getColumnIndexOrThrow(_stmt, "lineNo")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUnitsPerPack: Int = getColumnIndexOrThrow(_stmt, "unitsPerPack")
        val _columnIndexOfBoundAt: Int = getColumnIndexOrThrow(_stmt, "boundAt")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voidedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _result: MutableList<TaskBindingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskBindingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpLineNo: Int
          _tmpLineNo = _stmt.getLong(_columnIndexOfLineNo).toInt()
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUnitsPerPack: Double?
          if (_stmt.isNull(_columnIndexOfUnitsPerPack)) {
            _tmpUnitsPerPack = null
          } else {
            _tmpUnitsPerPack = _stmt.getDouble(_columnIndexOfUnitsPerPack)
          }
          val _tmpBoundAt: Long
          _tmpBoundAt = _stmt.getLong(_columnIndexOfBoundAt)
          val _tmpVoidedAt: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmpVoidedAt = null
          } else {
            _tmpVoidedAt = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          _item = TaskBindingEntity(_tmpId,_tmpTaskId,_tmpLineNo,_tmpKey,_tmpSource,_tmpUnitsPerPack,_tmpBoundAt,_tmpVoidedAt,_tmpSyncState,_tmpSyncError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot form of bindings, voided rows included.
   */
  public override suspend fun bindingsOnce(taskId: String): List<TaskBindingEntity> {
    val _sql: String = "SELECT * FROM task_bindings WHERE taskId = ? ORDER BY boundAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfLineNo: Int = getColumnIndexOrThrow(_stmt, "lineNo")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUnitsPerPack: Int = getColumnIndexOrThrow(_stmt, "unitsPerPack")
        val _columnIndexOfBoundAt: Int = getColumnIndexOrThrow(_stmt, "boundAt")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voidedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _result: MutableList<TaskBindingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskBindingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpLineNo: Int
          _tmpLineNo = _stmt.getLong(_columnIndexOfLineNo).toInt()
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUnitsPerPack: Double?
          if (_stmt.isNull(_columnIndexOfUnitsPerPack)) {
            _tmpUnitsPerPack = null
          } else {
            _tmpUnitsPerPack = _stmt.getDouble(_columnIndexOfUnitsPerPack)
          }
          val _tmpBoundAt: Long
          _tmpBoundAt = _stmt.getLong(_columnIndexOfBoundAt)
          val _tmpVoidedAt: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmpVoidedAt = null
          } else {
            _tmpVoidedAt = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          _item = TaskBindingEntity(_tmpId,_tmpTaskId,_tmpLineNo,_tmpKey,_tmpSource,_tmpUnitsPerPack,_tmpBoundAt,_tmpVoidedAt,_tmpSyncState,_tmpSyncError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit bindings across all tasks whose syncState is 0, oldest boundAt first. This
   * includes voided bindings whose void has not yet been acknowledged. With limit 0 the list is
   * empty; a negative limit means no upper bound in SQLite.
   */
  public override suspend fun pendingBindings(limit: Int): List<TaskBindingEntity> {
    val _sql: String = "SELECT * FROM task_bindings WHERE syncState = 0 ORDER BY boundAt LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is bound as a parameter, so the SQL text stays constant and only the value
        // changes between calls.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfLineNo: Int = getColumnIndexOrThrow(_stmt, "lineNo")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUnitsPerPack: Int = getColumnIndexOrThrow(_stmt, "unitsPerPack")
        val _columnIndexOfBoundAt: Int = getColumnIndexOrThrow(_stmt, "boundAt")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voidedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _result: MutableList<TaskBindingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskBindingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpLineNo: Int
          _tmpLineNo = _stmt.getLong(_columnIndexOfLineNo).toInt()
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUnitsPerPack: Double?
          if (_stmt.isNull(_columnIndexOfUnitsPerPack)) {
            _tmpUnitsPerPack = null
          } else {
            _tmpUnitsPerPack = _stmt.getDouble(_columnIndexOfUnitsPerPack)
          }
          val _tmpBoundAt: Long
          _tmpBoundAt = _stmt.getLong(_columnIndexOfBoundAt)
          val _tmpVoidedAt: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmpVoidedAt = null
          } else {
            _tmpVoidedAt = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          _item = TaskBindingEntity(_tmpId,_tmpTaskId,_tmpLineNo,_tmpKey,_tmpSource,_tmpUnitsPerPack,_tmpBoundAt,_tmpVoidedAt,_tmpSyncState,_tmpSyncError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of bindings in syncState 0 across all tasks and updates whenever
   * task_bindings changes.
   */
  public override fun pendingBindingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM task_bindings WHERE syncState = 0"
    return createFlow(__db, false, arrayOf("task_bindings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always produces a row, so the 0 fallback applies only if that row is missing.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps session ids to the task ids they belong to, skipping sessions with a NULL taskId and ids
   * that match no session. No DISTINCT is applied, so two sessions of one task yield that task id
   * twice, and result order is not tied to input order.
   */
  public override suspend fun taskIdsOfSessions(ids: List<String>): List<String> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT taskId FROM sessions WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends one "?" per id, comma-separated; for an empty list nothing is appended, the IN list
    // is empty, and SQLite then matches no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND taskId IS NOT NULL")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order to placeholders 1 through ids.size, matching the
        // placeholders appended above.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: String
          _item_1 = _stmt.getText(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every line of the task in one statement and its own transaction; a task with no lines
   * is left unchanged without error.
   */
  public override suspend fun deleteLines(taskId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM task_lines WHERE taskId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, taskId)
      // A DELETE needs a single step to run; the statement is closed by use even if step throws.
      _stmt.step()
    }
  }

  /**
   * Removes every key row of the task.
   */
  public override suspend fun deleteKeys(taskId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM task_keys WHERE taskId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, taskId)
      _stmt.step()
    }
  }

  /**
   * Removes every picked cis row of the task.
   */
  public override suspend fun deletePicked(taskId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM task_picked_cis WHERE taskId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, taskId)
      _stmt.step()
    }
  }

  /**
   * Rewrites the listed task columns for one id and returns how many rows changed: 1 if the task
   * exists, 0 if not. comment and etag are not part of the statement, so their stored values
   * survive this update, unlike upsertTask.
   */
  public override suspend fun updateSummary(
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
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE tasks SET title = ?, status = ?, warehouseName = ?,
        |           updatedAt = ?, linesTotal = ?, fetchedAt = ?,
        |           kind = ?, sourceTitle = ?, sourceBarcodes = ? WHERE id = ?
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindText(_argIndex, status)
      _argIndex = 3
      // Nullable arguments are bound as NULL, so passing null clears the stored warehouseName; the
      // same applies to sourceTitle and sourceBarcodes below.
      if (warehouseName == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, warehouseName)
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 5
      _stmt.bindLong(_argIndex, linesTotal.toLong())
      _argIndex = 6
      _stmt.bindLong(_argIndex, fetchedAt)
      _argIndex = 7
      _stmt.bindText(_argIndex, kind)
      _argIndex = 8
      if (sourceTitle == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, sourceTitle)
      }
      _argIndex = 9
      if (sourceBarcodes == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, sourceBarcodes)
      }
      _argIndex = 10
      // id fills the tenth placeholder because WHERE comes last in the SQL text.
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      // Reads SQLite's change count for the statement just run; this must follow step on the same
      // connection, or the count would belong to some other statement.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Sets only fetchedAt; every other column and the status keep their values, and an unknown id
   * changes nothing.
   */
  public override suspend fun touchFetched(id: String, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tasks SET fetchedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Moves a task to 'completed' only from 'open' or 'in_progress'; calling it again, or on a task
   * with any other status, leaves the row unchanged. The change also removes the task from
   * openTaskIds.
   */
  public override suspend fun markClosed(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tasks SET status = 'completed' WHERE id = ? AND status IN ('open', 'in_progress')"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Deletes tasks that are neither open nor in progress, were last fetched before the cutoff, have
   * no open or unsent session, and have no pending binding. For example, with before 1000 a
   * completed task fetched at 900 whose sessions are closed and whose bindings are all in state 1
   * or 2 is removed; the same task with one binding in state 0 stays.
   */
  public override suspend fun deleteStale(before: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |DELETE FROM tasks WHERE status NOT IN ('open', 'in_progress') AND fetchedAt < ?
        |           AND NOT EXISTS (SELECT 1 FROM sessions s WHERE s.taskId = tasks.id AND (s.closedAt IS NULL OR s.syncState = 0))
        |           AND NOT EXISTS (SELECT 1 FROM task_bindings b WHERE b.taskId = tasks.id AND b.syncState = 0)
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, before)
      _stmt.step()
    }
  }

  /**
   * Marks one binding voided at the given time. A binding not in state 2 is reset to state 0 so
   * the void is queued for sending again, while a rejected binding stays in 2. The voidedAt IS
   * NULL guard keeps the first void time: voiding at 500 and again at 600 leaves 500.
   */
  public override suspend fun voidBinding(id: String, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE task_bindings SET voidedAt = ?,
        |           syncState = CASE WHEN syncState = 2 THEN 2 ELSE 0 END
        |           WHERE id = ? AND voidedAt IS NULL
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Voids every not-yet-voided scan event in any session of the task, with the same syncState rule
   * as voidBinding, and returns how many events were voided; already voided events are skipped and
   * not counted.
   */
  public override suspend fun voidTaskEvents(taskId: String, at: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE scan_events SET voidedAt = ?,
        |           syncState = CASE WHEN syncState = 2 THEN 2 ELSE 0 END
        |           WHERE voidedAt IS NULL AND sessionId IN (SELECT id FROM sessions WHERE taskId = ?)
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, taskId)
      _stmt.step()
      // The count is read before the statement is closed and covers only this UPDATE.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Task-wide form of voidBinding: voids all active bindings of the task and returns how many rows
   * it changed, 0 when none were active.
   */
  public override suspend fun voidTaskBindings(taskId: String, at: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE task_bindings SET voidedAt = ?,
        |           syncState = CASE WHEN syncState = 2 THEN 2 ELSE 0 END
        |           WHERE taskId = ? AND voidedAt IS NULL
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, taskId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Marks a binding as synced and clears its error, but only while it is still in state 0 and its
   * voidedAt equals the value that was sent. If the binding was voided after sending, voidBinding
   * reset it to 0 with a new voidedAt; a stale acknowledgement carrying the old value then matches
   * nothing, and the row stays pending so the void is sent.
   */
  public override suspend fun markBindingSynced(id: String, voidedAt: Long?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE task_bindings SET syncState = 1, syncError = NULL
        |           WHERE id = ? AND syncState = 0 AND ((voidedAt IS NULL AND ? IS NULL) OR voidedAt = ?)
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      // The same voidedAt fills two placeholders: the "? IS NULL" test handles the null case,
      // because "voidedAt = NULL" is never true in SQL, and the equality test handles a concrete
      // time.
      if (voidedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, voidedAt)
      }
      _argIndex = 3
      if (voidedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, voidedAt)
      }
      _stmt.step()
    }
  }

  /**
   * Sets state 2 and stores the reason regardless of the current state or voidedAt, so a rejection
   * overrides a pending or synced binding; an unknown id changes nothing.
   */
  public override suspend fun markBindingRejected(id: String, reason: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE task_bindings SET syncState = 2, syncError = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, reason)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Reports the type converters this DAO depends on; the list is empty because every column maps
   * to a built-in SQLite type.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
