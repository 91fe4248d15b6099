/*
 * Implements the Room database for this package: it creates, drops and checks seven tables, and it
 * hands out two DAOs that are built lazily and run their queries through this database. Room
 * obtains the open delegate from createOpenDelegate. A new database file gets createAllTables and
 * then onCreate, while a version change runs the migration hooks around the migrations. On open,
 * onValidateSchema compares the expected shape of each table with what the file holds, and onOpen
 * starts the invalidation tracker. The same seven table names must appear in the CREATE
 * statements, dropAllTables, the validation blocks, createInvalidationTracker and clearAllTables,
 * or these steps disagree about the schema.
 */
package ru.obrizo.collector.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("ktlint", "KotlinRedundantDiagnosticSuppress")
class AppDatabase_Impl : AppDatabase() {
    /**
     * Built on the first dao() call and reused after that, so each database instance has one
     * CollectorDao_Impl; Kotlin's default lazy mode is synchronized, so concurrent first calls
     * still produce a single instance.
     */
    private val _collectorDao: Lazy<CollectorDao> = lazy {
        // Passing this binds the DAO to this database's connections and invalidation tracker.
        CollectorDao_Impl(this)
    }

    /**
     * Same lazy, single-instance rule as the collector DAO, reached through tasks().
     */
    private val _taskDao: Lazy<TaskDao> = lazy {
        TaskDao_Impl(this)
    }

    /**
     * Room calls this when it opens the file, and it uses the returned delegate to create, migrate
     * and check the schema.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Schema version 4; the first hash string is the same literal that createAllTables writes
        // into room_master_table, so the two must change together.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "5dc30fd8f703996a1e299c35372c8238", "70ee3c1ce04a7175334a64d73199952e") {
            // Runs only for a database that has no schema yet; IF NOT EXISTS keeps each statement
            // harmless if a table is already present. Every column type, nullability and default
            // here must match onValidateSchema, or the next open reports a mismatch.
            public override fun createAllTables(connection: SQLiteConnection) {
                // syncState gets 0 when an insert leaves it out; closedAt and taskId may be NULL,
                // and taskId has no foreign key, so the database does not check it against tasks.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `closedAt` INTEGER, `syncState` INTEGER NOT NULL DEFAULT 0, `taskId` TEXT, PRIMARY KEY(`id`))")
                // Only id, sessionId, scannedAt, source, device, raw, kind, hasCryptoTail,
                // reconstructed, quantity, duplicate and syncState are NOT NULL; every other
                // column accepts NULL, and only syncState has a default.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_events` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `scannedAt` INTEGER NOT NULL, `source` TEXT NOT NULL, `device` TEXT NOT NULL, `raw` TEXT NOT NULL, `symbology` TEXT, `kind` TEXT NOT NULL, `gtin` TEXT, `serial` TEXT, `sscc` TEXT, `cis` TEXT, `canonical` TEXT, `barcode` TEXT, `hasCryptoTail` INTEGER NOT NULL, `reconstructed` INTEGER NOT NULL, `error` TEXT, `location` TEXT, `quantity` INTEGER NOT NULL, `duplicate` INTEGER NOT NULL, `voidedAt` INTEGER, `syncState` INTEGER NOT NULL DEFAULT 0, `syncError` TEXT, `itemKey` TEXT, `warningCode` TEXT, `warningMessage` TEXT, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_events_sessionId` ON `scan_events` (`sessionId`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_events_cis` ON `scan_events` (`cis`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_events_syncState` ON `scan_events` (`syncState`)")
                // The composite index serves lookups that filter by sessionId and itemKey
                // together; its column order must stay (sessionId, itemKey) to match the
                // validation entry.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_events_sessionId_itemKey` ON `scan_events` (`sessionId`, `itemKey`)")
                // kind defaults to the text 'recount', and validation expects the default written
                // with its quotes, as "'recount'".
                connection.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `comment` TEXT, `status` TEXT NOT NULL, `warehouseName` TEXT, `updatedAt` INTEGER NOT NULL, `etag` TEXT, `fetchedAt` INTEGER NOT NULL, `linesTotal` INTEGER NOT NULL, `kind` TEXT NOT NULL DEFAULT 'recount', `sourceTitle` TEXT, `sourceBarcodes` TEXT, PRIMARY KEY(`id`))")
                // The primary key (taskId, lineNo) allows one row per line number within a task;
                // expectedQty and pickedBarcodesQty are REAL, so they can hold fractional
                // quantities.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `task_lines` (`taskId` TEXT NOT NULL, `lineNo` INTEGER NOT NULL, `lineKey` TEXT NOT NULL, `name` TEXT NOT NULL, `article` TEXT, `characteristicName` TEXT, `expectedQty` REAL NOT NULL, `unit` TEXT NOT NULL, `marked` INTEGER NOT NULL DEFAULT 0, `pickedBarcodesQty` REAL NOT NULL DEFAULT 0, PRIMARY KEY(`taskId`, `lineNo`))")
                // The three-column primary key lets the same key appear on several lines of one
                // task but only once per line; inserting the same (taskId, lineNo, key) twice
                // conflicts.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `task_keys` (`taskId` TEXT NOT NULL, `lineNo` INTEGER NOT NULL, `key` TEXT NOT NULL, `barcode` TEXT, `unitsPerPack` REAL, `source` TEXT NOT NULL, `device` TEXT, PRIMARY KEY(`taskId`, `lineNo`, `key`))")
                // The primary key begins with taskId and lineNo, so this separate (taskId, key)
                // index is what supports lookups of a key within a task without naming the line.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_task_keys_taskId_key` ON `task_keys` (`taskId`, `key`)")
                // Rows are keyed only by id, so several bindings may share the same taskId, lineNo
                // and key; voidedAt stays NULL unless set.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `task_bindings` (`id` TEXT NOT NULL, `taskId` TEXT NOT NULL, `lineNo` INTEGER NOT NULL, `key` TEXT NOT NULL, `source` TEXT NOT NULL, `unitsPerPack` REAL, `boundAt` INTEGER NOT NULL, `voidedAt` INTEGER, `syncState` INTEGER NOT NULL DEFAULT 0, `syncError` TEXT, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_task_bindings_taskId_key` ON `task_bindings` (`taskId`, `key`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_task_bindings_syncState` ON `task_bindings` (`syncState`)")
                // The primary key is (taskId, cis), not lineNo, so a given cis can be stored once
                // per task; recording it again under another line number of the same task
                // conflicts.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `task_picked_cis` (`taskId` TEXT NOT NULL, `lineNo` INTEGER NOT NULL, `cis` TEXT NOT NULL, PRIMARY KEY(`taskId`, `cis`))")
                // Room keeps the schema identity hash in this table and reads it on later opens to
                // detect a schema change.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // The fixed id together with INSERT OR REPLACE overwrites the same single row
                // instead of adding a second one.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5dc30fd8f703996a1e299c35372c8238')")
            }

            // Drops the same seven tables that createAllTables makes but leaves room_master_table
            // in place; a new table must be added here too, or it would survive a destructive
            // reset.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `sessions`")
                connection.execSQL("DROP TABLE IF EXISTS `scan_events`")
                connection.execSQL("DROP TABLE IF EXISTS `tasks`")
                connection.execSQL("DROP TABLE IF EXISTS `task_lines`")
                connection.execSQL("DROP TABLE IF EXISTS `task_keys`")
                connection.execSQL("DROP TABLE IF EXISTS `task_bindings`")
                connection.execSQL("DROP TABLE IF EXISTS `task_picked_cis`")
            }

            // Nothing is seeded after the tables are created, so a new database starts empty.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                // Runs on every open, after creation or migration, so that writes through this
                // connection notify the tracked-table observers.
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // Runs before any migration step is applied.
                dropFtsSyncTriggers(connection)
            }

            // Nothing runs after migrations.
            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Checks the tables one by one in a fixed order and returns at the first mismatch, so
            // later tables are not examined; the result is true only if all seven match. For
            // example, if an existing file's scan_events lacks warningMessage, the table read from
            // disk has one column fewer, the comparison fails, and the message names scan_events
            // with the expected and found descriptions.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                // Column arguments are name, SQL type, not-null flag, 1-based position in the
                // primary key (0 when outside it), default value as SQL text, and origin; the
                // LinkedHashMap keeps declaration order in the message text.
                val _columnsSessions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSessions.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSessions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSessions.put("closedAt", TableInfo.Column("closedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The "0" default mirrors DEFAULT 0 in the CREATE statement; dropping one without
                // the other makes validation fail on fresh databases.
                _columnsSessions.put("syncState", TableInfo.Column("syncState", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsSessions.put("taskId", TableInfo.Column("taskId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // sessions expects no foreign keys and no indices, which matches its CREATE
                // statement.
                val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
                // Reads the table's actual columns, foreign keys and indices from the open
                // connection so they can be compared with the expected description.
                val _existingSessions: TableInfo = read(connection, "sessions")
                if (!_infoSessions.equals(_existingSessions)) {
                    // The message includes both descriptions so that a failed open shows exactly
                    // which part of the schema differs.
                    return RoomOpenDelegate.ValidationResult(false, "sessions(ru.obrizo.collector.data.SessionEntity).\n" + " Expected:\n" + _infoSessions + "\n" + " Found:\n" + _existingSessions)
                }
                val _columnsScanEvents: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsScanEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("scannedAt", TableInfo.Column("scannedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("device", TableInfo.Column("device", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("raw", TableInfo.Column("raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("symbology", TableInfo.Column("symbology", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("gtin", TableInfo.Column("gtin", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("serial", TableInfo.Column("serial", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("sscc", TableInfo.Column("sscc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("cis", TableInfo.Column("cis", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("canonical", TableInfo.Column("canonical", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("barcode", TableInfo.Column("barcode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("hasCryptoTail", TableInfo.Column("hasCryptoTail", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("reconstructed", TableInfo.Column("reconstructed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("location", TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("duplicate", TableInfo.Column("duplicate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("voidedAt", TableInfo.Column("voidedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("syncState", TableInfo.Column("syncState", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("syncError", TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("itemKey", TableInfo.Column("itemKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("warningCode", TableInfo.Column("warningCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanEvents.put("warningMessage", TableInfo.Column("warningMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysScanEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesScanEvents: MutableSet<TableInfo.Index> = mutableSetOf()
                // Each expected index lists its name, a not-unique flag, its columns and their ASC
                // order; names must equal those in the CREATE INDEX statements.
                _indicesScanEvents.add(TableInfo.Index("index_scan_events_sessionId", false, listOf("sessionId"), listOf("ASC")))
                _indicesScanEvents.add(TableInfo.Index("index_scan_events_cis", false, listOf("cis"), listOf("ASC")))
                _indicesScanEvents.add(TableInfo.Index("index_scan_events_syncState", false, listOf("syncState"), listOf("ASC")))
                _indicesScanEvents.add(TableInfo.Index("index_scan_events_sessionId_itemKey", false, listOf("sessionId", "itemKey"), listOf("ASC", "ASC")))
                val _infoScanEvents: TableInfo = TableInfo("scan_events", _columnsScanEvents, _foreignKeysScanEvents, _indicesScanEvents)
                val _existingScanEvents: TableInfo = read(connection, "scan_events")
                if (!_infoScanEvents.equals(_existingScanEvents)) {
                    return RoomOpenDelegate.ValidationResult(false, "scan_events(ru.obrizo.collector.data.ScanEventEntity).\n" + " Expected:\n" + _infoScanEvents + "\n" + " Found:\n" + _existingScanEvents)
                }
                val _columnsTasks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("comment", TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("warehouseName", TableInfo.Column("warehouseName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("etag", TableInfo.Column("etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("linesTotal", TableInfo.Column("linesTotal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The default is kept as SQL text, including the quotes around recount.
                _columnsTasks.put("kind", TableInfo.Column("kind", "TEXT", true, 0, "'recount'", TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("sourceTitle", TableInfo.Column("sourceTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTasks.put("sourceBarcodes", TableInfo.Column("sourceBarcodes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesTasks: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoTasks: TableInfo = TableInfo("tasks", _columnsTasks, _foreignKeysTasks, _indicesTasks)
                val _existingTasks: TableInfo = read(connection, "tasks")
                if (!_infoTasks.equals(_existingTasks)) {
                    return RoomOpenDelegate.ValidationResult(false, "tasks(ru.obrizo.collector.data.TaskEntity).\n" + " Expected:\n" + _infoTasks + "\n" + " Found:\n" + _existingTasks)
                }
                val _columnsTaskLines: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // Positions 1 and 2 mark the primary key order as taskId then lineNo, matching
                // PRIMARY KEY(`taskId`, `lineNo`).
                _columnsTaskLines.put("taskId", TableInfo.Column("taskId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskLines.put("lineNo", TableInfo.Column("lineNo", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskLines.put("lineKey", TableInfo.Column("lineKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskLines.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskLines.put("article", TableInfo.Column("article", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskLines.put("characteristicName", TableInfo.Column("characteristicName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskLines.put("expectedQty", TableInfo.Column("expectedQty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskLines.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // Both defaults, "0" here and on pickedBarcodesQty, correspond to the DEFAULT 0
                // clauses in the task_lines CREATE statement.
                _columnsTaskLines.put("marked", TableInfo.Column("marked", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskLines.put("pickedBarcodesQty", TableInfo.Column("pickedBarcodesQty", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTaskLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesTaskLines: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoTaskLines: TableInfo = TableInfo("task_lines", _columnsTaskLines, _foreignKeysTaskLines, _indicesTaskLines)
                val _existingTaskLines: TableInfo = read(connection, "task_lines")
                if (!_infoTaskLines.equals(_existingTaskLines)) {
                    return RoomOpenDelegate.ValidationResult(false, "task_lines(ru.obrizo.collector.data.TaskLineEntity).\n" + " Expected:\n" + _infoTaskLines + "\n" + " Found:\n" + _existingTaskLines)
                }
                val _columnsTaskKeys: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsTaskKeys.put("taskId", TableInfo.Column("taskId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskKeys.put("lineNo", TableInfo.Column("lineNo", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                // Position 3 makes key the last part of the three-column primary key after taskId
                // and lineNo.
                _columnsTaskKeys.put("key", TableInfo.Column("key", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskKeys.put("barcode", TableInfo.Column("barcode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskKeys.put("unitsPerPack", TableInfo.Column("unitsPerPack", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskKeys.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskKeys.put("device", TableInfo.Column("device", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTaskKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesTaskKeys: MutableSet<TableInfo.Index> = mutableSetOf()
                // Only the explicit (taskId, key) index is listed; the primary key is described by
                // the column positions above.
                _indicesTaskKeys.add(TableInfo.Index("index_task_keys_taskId_key", false, listOf("taskId", "key"), listOf("ASC", "ASC")))
                val _infoTaskKeys: TableInfo = TableInfo("task_keys", _columnsTaskKeys, _foreignKeysTaskKeys, _indicesTaskKeys)
                val _existingTaskKeys: TableInfo = read(connection, "task_keys")
                if (!_infoTaskKeys.equals(_existingTaskKeys)) {
                    return RoomOpenDelegate.ValidationResult(false, "task_keys(ru.obrizo.collector.data.TaskKeyEntity).\n" + " Expected:\n" + _infoTaskKeys + "\n" + " Found:\n" + _existingTaskKeys)
                }
                val _columnsTaskBindings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // Only id carries a primary key position here; taskId, lineNo and key are plain
                // columns, which matches the single-column key in the CREATE statement.
                _columnsTaskBindings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskBindings.put("taskId", TableInfo.Column("taskId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskBindings.put("lineNo", TableInfo.Column("lineNo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskBindings.put("key", TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskBindings.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskBindings.put("unitsPerPack", TableInfo.Column("unitsPerPack", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskBindings.put("boundAt", TableInfo.Column("boundAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskBindings.put("voidedAt", TableInfo.Column("voidedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskBindings.put("syncState", TableInfo.Column("syncState", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskBindings.put("syncError", TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTaskBindings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesTaskBindings: MutableSet<TableInfo.Index> = mutableSetOf()
                // Both task_bindings indices must match the two CREATE INDEX statements in name,
                // column order and direction.
                _indicesTaskBindings.add(TableInfo.Index("index_task_bindings_taskId_key", false, listOf("taskId", "key"), listOf("ASC", "ASC")))
                _indicesTaskBindings.add(TableInfo.Index("index_task_bindings_syncState", false, listOf("syncState"), listOf("ASC")))
                val _infoTaskBindings: TableInfo = TableInfo("task_bindings", _columnsTaskBindings, _foreignKeysTaskBindings, _indicesTaskBindings)
                val _existingTaskBindings: TableInfo = read(connection, "task_bindings")
                if (!_infoTaskBindings.equals(_existingTaskBindings)) {
                    return RoomOpenDelegate.ValidationResult(false, "task_bindings(ru.obrizo.collector.data.TaskBindingEntity).\n" + " Expected:\n" + _infoTaskBindings + "\n" + " Found:\n" + _existingTaskBindings)
                }
                val _columnsTaskPickedCis: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsTaskPickedCis.put("taskId", TableInfo.Column("taskId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                // lineNo has position 0 because it is outside the key, while cis has position 2,
                // giving the primary key (taskId, cis).
                _columnsTaskPickedCis.put("lineNo", TableInfo.Column("lineNo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTaskPickedCis.put("cis", TableInfo.Column("cis", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTaskPickedCis: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesTaskPickedCis: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoTaskPickedCis: TableInfo = TableInfo("task_picked_cis", _columnsTaskPickedCis, _foreignKeysTaskPickedCis, _indicesTaskPickedCis)
                val _existingTaskPickedCis: TableInfo = read(connection, "task_picked_cis")
                if (!_infoTaskPickedCis.equals(_existingTaskPickedCis)) {
                    return RoomOpenDelegate.ValidationResult(false, "task_picked_cis(ru.obrizo.collector.data.TaskPickedCisEntity).\n" + " Expected:\n" + _infoTaskPickedCis + "\n" + " Found:\n" + _existingTaskPickedCis)
                }
                // Reached only when all seven tables matched their expected descriptions.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * No shadow tables and no views are registered, and all seven tables are tracked; a table must
     * be listed here for changes to it to reach observers.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions", "scan_events", "tasks", "task_lines", "task_keys", "task_bindings", "task_picked_cis")
    }

    public override fun clearAllTables() {
        // The false flag states that no table declares foreign keys, which matches the empty
        // foreign-key sets in validation; rows are deleted while the tables themselves remain.
        super.performClear(false, "sessions", "scan_events", "tasks", "task_lines", "task_keys", "task_bindings", "task_picked_cis")
    }

    /**
     * Maps each DAO interface to the converter classes its implementation needs, so that Room can
     * check that the database builder supplies them.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // CollectorDao_Impl exposes its list through a function, while TaskDao_Impl exposes it
        // through a property; both return the same kind of list.
        _typeConvertersMap.put(CollectorDao::class, CollectorDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(TaskDao::class, TaskDao_Impl.requiredConverters)
        return _typeConvertersMap
    }

    /**
     * Returns an empty set, so no auto-migration spec classes have to be provided.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list, so no version step is handled by auto-migration from this class.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Each call returns the single CollectorDao_Impl created by the lazy field.
     */
    public override fun dao(): CollectorDao = _collectorDao.value

    /**
     * Each call returns the single TaskDao_Impl created by the lazy field.
     */
    public override fun tasks(): TaskDao = _taskDao.value
}
