/*
 * Stores and reads scanning sessions and their scan events through Room, implementing CollectorDao
 * with hand-written SQL over the `sessions` and `scan_events` tables, plus `task_bindings` for one
 * count. Two insert adapters are built once in init and bind entity fields to positional
 * parameters. Every suspend method runs its block through performSuspending on a connection from
 * the shared database, and the three Flow methods re-run their query through createFlow whenever a
 * listed table changes. markVoided and setQuantity put an event back to syncState 0 unless it
 * holds 2, closeSession puts a session back to 0, and the two mark…Synced methods move a row to 1
 * only while its stored values still match what the caller passes.
 */
package ru.obrizo.collector.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes one RoomDatabase and keeps no mutable state of its own. The database handle and both
 * insert adapters are assigned once in init and only read afterwards, so all methods share them.
 */
@Suppress("ktlint", "ktlint:standard:class-naming", "ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site", "ktlint:standard:use-expression-body", "ktlint:standard:single-line-expression-body", "ktlint:standard:statement-spacing", "ktlint:standard:no-multi-spaces", "ktlint:standard:argument-list-wrapping", "ktlint:standard:chain-method-continuation", "ktlint:standard:if-else-wrapping", "ktlint:standard:chain-wrapping", "ktlint:standard:function-literal", "ktlint:standard:property-wrapping", "ktlint:standard:keyword-spacing", "ktlint:standard:end-of-file-newline", "ktlint:standard:try-catch-finally-spacing", "ktlint:standard:import-ordering", "ktlint:standard:indent")
public class CollectorDao_Impl(
  __db: RoomDatabase,
) : CollectorDao {
  /**
   * Handle passed to every performSuspending and createFlow call. It supplies the connection each
   * query block receives, so all reads and writes here go to this one database.
   */
  private val __db: RoomDatabase
  
  /**
   * Reused by every insertSession call. Its createQuery text and its bind order must stay in step:
   * parameter N in bind fills the Nth column named in the INSERT.
   */
  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity>
  
  /**
   * Reused by every insertEvent call. The INSERT names 26 columns with 26 placeholders, so adding
   * a field to ScanEventEntity needs a new column name, a new placeholder and a bind at the next
   * index.
   */
  private val __insertAdapterOfScanEventEntity: EntityInsertAdapter<ScanEventEntity>
  
  /**
   * The constructor parameter and the property share the name __db, so the assignment is written
   * with `this.` to reach the property. Both adapters are created before any method can run.
   */
  init {
    this.__db = __db
    // With INSERT OR ABORT, a row that breaks a table constraint, such as a repeated unique key,
    // aborts the statement with an exception instead of replacing the stored row. insertSession
    // does not catch it.
    this.__insertAdapterOfSessionEntity = object : EntityInsertAdapter<SessionEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sessions` (`id`,`name`,`createdAt`,`closedAt`,`syncState`,`taskId`) VALUES (?,?,?,?,?,?)"
      
      // Parameters are 1-based and follow the column list: id 1, name 2, createdAt 3, closedAt 4,
      // syncState 5, taskId 6.
      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        // A null closedAt is stored as SQL NULL. That is the state closeSession's `closedAt IS
        // NULL` guard and activeSessionByName's filter treat as an open session.
        val _tmpClosedAt: Long? = entity.closedAt
        if (_tmpClosedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpClosedAt)
        }
        // syncState is kept as an integer column. Int widens to Long with no loss, and every read
        // narrows it back with toInt.
        statement.bindLong(5, entity.syncState.toLong())
        // A null taskId is stored as NULL. activeSessionByName only returns sessions whose taskId
        // is NULL, so binding a task to a session hides it from that lookup.
        val _tmpTaskId: String? = entity.taskId
        if (_tmpTaskId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTaskId)
        }
      }
    }
    // Same pattern as the session adapter, over the 26 scan_events columns in the order listed in
    // createQuery.
    this.__insertAdapterOfScanEventEntity = object : EntityInsertAdapter<ScanEventEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `scan_events` (`id`,`sessionId`,`scannedAt`,`source`,`device`,`raw`,`symbology`,`kind`,`gtin`,`serial`,`sscc`,`cis`,`canonical`,`barcode`,`hasCryptoTail`,`reconstructed`,`error`,`location`,`quantity`,`duplicate`,`voidedAt`,`syncState`,`syncError`,`itemKey`,`warningCode`,`warningMessage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
      
      // Binding order is id, sessionId, scannedAt, source, device, raw, then symbology at 7
      // through warningMessage at 26. It must match the column list exactly, because SQLite
      // matches by position, not by name.
      protected override fun bind(statement: SQLiteStatement, entity: ScanEventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindLong(3, entity.scannedAt)
        statement.bindText(4, entity.source)
        statement.bindText(5, entity.device)
        statement.bindText(6, entity.raw)
        // Each nullable field is copied to a local once, so the null check and the bind see the
        // same value. A null becomes SQL NULL rather than an empty string.
        val _tmpSymbology: String? = entity.symbology
        if (_tmpSymbology == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSymbology)
        }
        // kind is never null here. setQuantity later matches on `kind = 'barcode'`, so the text
        // stored in this column decides whether a quantity can be changed.
        statement.bindText(8, entity.kind)
        val _tmpGtin: String? = entity.gtin
        if (_tmpGtin == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpGtin)
        }
        val _tmpSerial: String? = entity.serial
        if (_tmpSerial == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSerial)
        }
        val _tmpSscc: String? = entity.sscc
        if (_tmpSscc == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSscc)
        }
        // cis is the column firstSessionWithCis searches. A NULL cis never satisfies `cis = ?`, so
        // events without one are never found by that lookup.
        val _tmpCis: String? = entity.cis
        if (_tmpCis == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpCis)
        }
        val _tmpCanonical: String? = entity.canonical
        if (_tmpCanonical == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpCanonical)
        }
        val _tmpBarcode: String? = entity.barcode
        if (_tmpBarcode == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpBarcode)
        }
        // Booleans are stored as 1 or 0. The readers turn any nonzero value back into true.
        val _tmp: Int = if (entity.hasCryptoTail) 1 else 0
        statement.bindLong(15, _tmp.toLong())
        val _tmp_1: Int = if (entity.reconstructed) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpError)
        }
        val _tmpLocation: String? = entity.location
        if (_tmpLocation == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLocation)
        }
        // quantity is stored as given, including zero or negative values. markEventSynced later
        // compares against this exact number.
        statement.bindLong(19, entity.quantity.toLong())
        // duplicate is stored as 0 or 1 like the other flags. No query in this class filters on
        // it.
        val _tmp_2: Int = if (entity.duplicate) 1 else 0
        statement.bindLong(20, _tmp_2.toLong())
        // A NULL voidedAt marks an active event. scanCount, firstSessionWithCis and lastActive all
        // skip rows where it is set, and markVoided only writes it while it is still NULL.
        val _tmpVoidedAt: Long? = entity.voidedAt
        if (_tmpVoidedAt == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpVoidedAt)
        }
        // The event's sync state is stored as given. The pending queries pick rows holding 0.
        statement.bindLong(22, entity.syncState.toLong())
        // syncError is filled by markEventRejected and cleared to NULL by markEventSynced.
        val _tmpSyncError: String? = entity.syncError
        if (_tmpSyncError == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpSyncError)
        }
        val _tmpItemKey: String? = entity.itemKey
        if (_tmpItemKey == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpItemKey)
        }
        // The warning pair is normally written afterwards by setEventWarning, which overwrites
        // both columns in one statement.
        val _tmpWarningCode: String? = entity.warningCode
        if (_tmpWarningCode == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpWarningCode)
        }
        val _tmpWarningMessage: String? = entity.warningMessage
        if (_tmpWarningMessage == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpWarningMessage)
        }
      }
    }
  }
  
  /**
   * The `false, true` arguments ask for a writable connection inside a transaction. If the insert
   * throws, nothing is written and the exception reaches the caller.
   */
  public override suspend fun insertSession(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionEntity.insert(_connection, session)
  }
  
  /**
   * Inserts one event as-is. Nothing here checks that sessionId names an existing session; only a
   * constraint declared on the table could reject it.
   */
  public override suspend fun insertEvent(event: ScanEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScanEventEntity.insert(_connection, event)
  }
  
  /**
   * Emits every session, newest createdAt first, each with three correlated counts over its
   * events: active events (voidedAt NULL), events with syncState 0, and events with syncState 2.
   * Only scanCount filters on voidedAt. For example, events (voided, state 0), (active, state 2)
   * and (active, state 1) give scanCount 2, pendingCount 1 and rejectedCount 1.
   */
  public override fun sessions(): Flow<List<SessionWithCount>> {
    val _sql: String = """
        |
        |        SELECT s.*,
        |            (SELECT COUNT(*) FROM scan_events e WHERE e.sessionId = s.id AND e.voidedAt IS NULL) AS scanCount,
        |            (SELECT COUNT(*) FROM scan_events e WHERE e.sessionId = s.id AND e.syncState = 0) AS pendingCount,
        |            (SELECT COUNT(*) FROM scan_events e WHERE e.sessionId = s.id AND e.syncState = 2) AS rejectedCount
        |        FROM sessions s ORDER BY s.createdAt DESC
        |        
        """.trimMargin()
    // Both tables read by the query are listed, so any write to either one re-runs it and emits a
    // fresh list. The `false` means the read does not run inside a transaction.
    return createFlow(__db, false, arrayOf("scan_events", "sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are resolved by name once, before the loop. If a column such as scanCount is
        // renamed in the SQL but not here, this throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfScanCount: Int = getColumnIndexOrThrow(_stmt, "scanCount")
        val _columnIndexOfPendingCount: Int = getColumnIndexOrThrow(_stmt, "pendingCount")
        val _columnIndexOfRejectedCount: Int = getColumnIndexOrThrow(_stmt, "rejectedCount")
        val _result: MutableList<SessionWithCount> = mutableListOf()
        // step returns false once rows run out. With no sessions, the flow emits an empty list
        // rather than nothing.
        while (_stmt.step()) {
          val _item: SessionWithCount
          val _tmpScanCount: Int
          // scanCount fills SessionWithCount.scanCount. The subquery result is narrowed
          // from Long to Int.
          _tmpScanCount = _stmt.getLong(_columnIndexOfScanCount).toInt()
          val _tmpPendingCount: Int
          _tmpPendingCount = _stmt.getLong(_columnIndexOfPendingCount).toInt()
          val _tmpRejectedCount: Int
          _tmpRejectedCount = _stmt.getLong(_columnIndexOfRejectedCount).toInt()
          val _tmpSession: SessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // A NULL closedAt maps back to null, keeping the open/closed distinction that the insert
          // and closeSession rely on.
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
          // Arguments are positional and must follow SessionEntity's constructor order: id, name,
          // createdAt, closedAt, syncState, taskId.
          _tmpSession = SessionEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpClosedAt,_tmpSyncState,_tmpTaskId)
          _item = SessionWithCount(_tmpSession,_tmpScanCount,_tmpPendingCount,_tmpRejectedCount)
          _result.add(_item)
        }
        // The list is the block's last expression, so it becomes the value the flow emits for this
        // run.
        _result
      } finally {
        // Closing in finally releases the statement even when a getter or constructor throws
        // partway through the rows.
        _stmt.close()
      }
    }
  }
  
  /**
   * Read-only and outside a transaction (`true, false`). Binds the id as the only parameter and
   * returns the matching row, or null when no session has that id.
   */
  public override suspend fun session(id: String): SessionEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sessions WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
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
  
  /**
   * Returns the newest session with this exact name that is still open and has no task. For
   * example, two open sessions named "A" created at 100 and 200 give the one at 200. If that one
   * has a taskId, the one at 100 is returned instead, and if neither qualifies the result is null.
   */
  public override suspend fun activeSessionByName(name: String): SessionEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sessions WHERE name = ? AND closedAt IS NULL AND taskId IS NULL ORDER BY createdAt DESC LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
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
  
  /**
   * Emits all events of one session, newest scannedAt first, including voided ones. Callers filter
   * on voidedAt themselves if they need only active events.
   */
  public override fun events(sessionId: String): Flow<List<ScanEventEntity>> {
    val _sql: String = "SELECT * FROM scan_events WHERE sessionId = ? ORDER BY scannedAt DESC"
    // Only scan_events is observed. A write to sessions alone does not cause a new emission, and a
    // change to any session's events re-runs the query for this session too.
    return createFlow(__db, false, arrayOf("scan_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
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
        // The three flag columns are read as integers and turned into Booleans further down.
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
        // The list grows one entity per row. An unknown sessionId gives an empty list.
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
          // Any nonzero stored value reads as true. A stored 1 and a stored -1 both become true;
          // only 0 gives false.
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
          // quantity is read as Long and narrowed with toInt. A stored value outside Int range
          // would wrap, but values written through this class come from an Int.
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpDuplicate: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDuplicate).toInt()
          _tmpDuplicate = _tmp_2 != 0
          // The NULL check on voidedAt keeps voided and active events apart after reading, just as
          // they were when stored.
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
          // Arguments are positional in ScanEventEntity constructor order, the same 26 fields, in
          // the same order, the insert adapter binds.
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
   * One-shot read of all events of a session, oldest scannedAt first. This is the reverse of the
   * events flow, and voided events are included.
   */
  public override suspend fun eventsOnce(sessionId: String): List<ScanEventEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM scan_events WHERE sessionId = ? ORDER BY scannedAt"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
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
      // Rows are added in scannedAt ascending order. Events with equal scannedAt come back in
      // whatever order SQLite yields.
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
        // Each row becomes one entity. Nothing is merged or skipped, so a voided event appears
        // alongside the event it may relate to.
        _item = ScanEventEntity(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpSource,_tmpDevice,_tmpRaw,_tmpSymbology,_tmpKind,_tmpGtin,_tmpSerial,_tmpSscc,_tmpCis,_tmpCanonical,_tmpBarcode,_tmpHasCryptoTail,_tmpReconstructed,_tmpError,_tmpLocation,_tmpQuantity,_tmpDuplicate,_tmpVoidedAt,_tmpSyncState,_tmpSyncError,_tmpItemKey,_tmpWarningCode,_tmpWarningMessage)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Finds the earliest active event carrying this cis across all sessions and returns its
   * sessionId. For example, active events with the same cis at 300 in session X and at 100 in
   * session Y return Y. Voided events are ignored, and no match gives null.
   */
  public override suspend fun firstSessionWithCis(cis: String): String? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT sessionId FROM scan_events WHERE cis = ? AND voidedAt IS NULL ORDER BY scannedAt LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, cis)
      val _result: String?
      if (_stmt.step()) {
        val _tmp: String?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Returns the newest event in the session that has not been voided, or null if every event is
   * voided or none exist. If several events share the top scannedAt, which one comes back is up to
   * SQLite.
   */
  public override suspend fun lastActive(sessionId: String): ScanEventEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM scan_events WHERE sessionId = ? AND voidedAt IS NULL ORDER BY scannedAt DESC LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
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
      val _result: ScanEventEntity?
      if (_stmt.step()) {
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
        // Builds the result the same way as the other event readers.
        _result = ScanEventEntity(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpSource,_tmpDevice,_tmpRaw,_tmpSymbology,_tmpKind,_tmpGtin,_tmpSerial,_tmpSscc,_tmpCis,_tmpCanonical,_tmpBarcode,_tmpHasCryptoTail,_tmpReconstructed,_tmpError,_tmpLocation,_tmpQuantity,_tmpDuplicate,_tmpVoidedAt,_tmpSyncState,_tmpSyncError,_tmpItemKey,_tmpWarningCode,_tmpWarningMessage)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Returns up to `limit` sessions holding syncState 0, oldest createdAt first. A limit of 0 gives
   * an empty list. SQLite treats a negative LIMIT as no limit, so -1 returns every such session.
   */
  public override suspend fun pendingSessions(limit: Int): List<SessionEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sessions WHERE syncState = 0 ORDER BY createdAt LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The limit is bound as a parameter, not spliced into the SQL text, so the statement text
      // stays the same for every call.
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closedAt")
      val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
      val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
      val _result: MutableList<SessionEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SessionEntity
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
        _item = SessionEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpClosedAt,_tmpSyncState,_tmpTaskId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Returns up to `limit` events holding syncState 0, oldest scannedAt first. Voided events are
   * included, because markVoided sets their state back to 0 so the void itself gets sent.
   */
  public override suspend fun pendingEvents(limit: Int): List<ScanEventEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM scan_events WHERE syncState = 0 ORDER BY scannedAt LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, limit.toLong())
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
      // Rows are read in the same column layout as the other event readers. An empty queue gives
      // an empty list.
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
  
  /**
   * Emits the number of scan_events plus the number of task_bindings that hold syncState 0. For
   * example, 3 such events and 2 such bindings emit 5. Sessions with syncState 0 are not counted.
   */
  public override fun pendingCount(): Flow<Int> {
    val _sql: String = "SELECT (SELECT COUNT(*) FROM scan_events WHERE syncState = 0) + (SELECT COUNT(*) FROM task_bindings WHERE syncState = 0)"
    // Both counted tables are observed, so a write to either one re-runs the sum. Writes to
    // sessions do not.
    return createFlow(__db, false, arrayOf("scan_events", "task_bindings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // The outer SELECT has no FROM or GROUP BY, so SQLite yields one row. The count sits in
        // column 0 and is narrowed to Int.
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
   * Counts only scan_events holding syncState 0, without task_bindings. With 3 pending events and
   * 2 pending bindings, this returns 3 while the pendingCount flow emits 5.
   */
  public override suspend fun pendingCountOnce(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM scan_events WHERE syncState = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      // COUNT(*) without GROUP BY yields one row even on an empty table, where its value is 0.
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
  
  /**
   * Fetches the sessions whose ids appear in the list. The result order is unspecified because
   * there is no ORDER BY, and repeated ids still match each session once. An id with no session is
   * simply absent from the result, so the list can be shorter than the input.
   */
  public override suspend fun sessionsByIds(ids: List<String>): List<SessionEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM sessions WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends one placeholder per id, e.g. three ids give "?,?,?". With an empty list the SQL ends
    // in "IN ()", which SQLite accepts and which matches no row. A list longer than SQLite's
    // bound-parameter limit makes prepare throw.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL is built before the database block, so its placeholder count is fixed by the list
    // size at call time.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound in list order starting at 1, one per placeholder appended above.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closedAt")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _result: MutableList<SessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SessionEntity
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
          _item_1 = SessionEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpClosedAt,_tmpSyncState,_tmpTaskId)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
  
  /**
   * Voids an event only the first time. The `voidedAt IS NULL` guard keeps the earliest timestamp,
   * so a repeated call is a no-op. syncState stays 2 if it was 2; otherwise it becomes 0 so the
   * change is queued again. For example, an event in state 1 voided at 500 gets voidedAt 500 and
   * state 0, and a later call with 600 changes nothing.
   */
  public override suspend fun markVoided(id: String, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE scan_events SET voidedAt = ?,
        |           syncState = CASE WHEN syncState = 2 THEN 2 ELSE 0 END
        |           WHERE id = ? AND voidedAt IS NULL
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Parameter 1 is the timestamp for `voidedAt = ?` and parameter 2 is the id, in the order
      // the placeholders appear in the SQL.
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // step runs the UPDATE. The changed-row count is not returned, so callers cannot tell
      // whether the event existed or was already voided.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Changes quantity only on events whose kind is exactly 'barcode'. Other kinds and unknown ids
   * are left untouched without error. Voided events are not excluded. As in markVoided, state 2 is
   * kept and any other state becomes 0.
   */
  public override suspend fun setQuantity(id: String, quantity: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE scan_events SET quantity = ?,
        |           syncState = CASE WHEN syncState = 2 THEN 2 ELSE 0 END
        |           WHERE id = ? AND kind = 'barcode'
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, quantity.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // Like the other updates, this returns nothing, so a call that matched no row looks the same
      // as a successful one.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Closes an open session once. The `closedAt IS NULL` guard keeps the first close time. Unlike
   * the event updates, syncState is set to 0 even from 2, so a rejected session that is closed is
   * queued again.
   */
  public override suspend fun closeSession(id: String, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET closedAt = ?, syncState = 0 WHERE id = ? AND closedAt IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Marks an event as synced only if it still holds state 0 and its voidedAt and quantity equal
   * the values the caller sent. If markVoided or setQuantity ran in between, the values differ,
   * the row stays at 0, and a later pendingEvents call returns it again. For example, a row sent
   * with quantity 2 and then changed to 5 is not marked.
   */
  public override suspend fun markEventSynced(
    id: String,
    voidedAt: Long?,
    quantity: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE scan_events SET syncState = 1, syncError = NULL
        |           WHERE id = ? AND syncState = 0
        |             AND ((voidedAt IS NULL AND ? IS NULL) OR voidedAt = ?) AND quantity = ?
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      // voidedAt is bound twice. Parameter 2 feeds `? IS NULL` and parameter 3 feeds `voidedAt =
      // ?`. For null, `voidedAt = NULL` is never true, so only a stored NULL matches. For a value,
      // `? IS NULL` is false, so only an equal stored value matches.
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
      // quantity is compared exactly, so it must be the value that was sent, not the current one.
      _argIndex = 4
      _stmt.bindLong(_argIndex, quantity.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Overwrites both warning columns of the event whatever its state. syncState is left unchanged,
   * so setting a warning alone does not queue the event for sending again.
   */
  public override suspend fun setEventWarning(
    id: String,
    code: String,
    message: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE scan_events SET warningCode = ?, warningMessage = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, code)
      _argIndex = 2
      _stmt.bindText(_argIndex, message)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Sets state 2 and stores the reason with no guard on the current state or values. Afterwards
   * markVoided and setQuantity keep the 2, and markEventSynced no longer matches the row because
   * it requires state 0.
   */
  public override suspend fun markEventRejected(id: String, reason: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE scan_events SET syncState = 2, syncError = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, reason)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // Matching no id is silent here as well.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Marks a session as synced only while it holds state 0 and its closedAt still equals the value
   * sent. If closeSession ran after the data was read, closedAt differs, the session stays at 0,
   * and pendingSessions returns it again.
   */
  public override suspend fun markSessionSynced(id: String, closedAt: Long?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE sessions SET syncState = 1
        |           WHERE id = ? AND syncState = 0 AND ((closedAt IS NULL AND ? IS NULL) OR closedAt = ?)
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      // closedAt is bound to both placeholders in the same way as voidedAt in markEventSynced:
      // null matches only an open session, and a value matches only that exact close time.
      if (closedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, closedAt)
      }
      _argIndex = 3
      if (closedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, closedAt)
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Sets state 2 with no guard. A later closeSession on a still-open session resets it to 0, while
   * markSessionSynced ignores it because it requires state 0.
   */
  public override suspend fun markSessionRejected(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET syncState = 2 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
  
  /**
   * Returns an empty list because every column here is stored as text, an integer or 0/1 without a
   * type converter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
