/*
 * Declares the app's Room database of seven entity tables at schema version 4, hands out two DAOs
 * and opens it from the file collector.db. Room runs the registered migrations in sequence, so a
 * version 1 file goes through 1→2, 2→3 and 3→4 in turn before the DAOs can be used. The migrations
 * only add columns, indexes and tables; each CREATE statement carries an IF NOT EXISTS guard.
 */
package ru.obrizo.collector.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must equal the end version of the last migration (4). Because exportSchema is
 * false, Room writes no schema JSON file.
 */
@Database(
    entities = [
        SessionEntity::class, ScanEventEntity::class,
        TaskEntity::class, TaskLineEntity::class, TaskKeyEntity::class,
        TaskBindingEntity::class, TaskPickedCisEntity::class,
    ],
    version = 4, exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): CollectorDao
    abstract fun tasks(): TaskDao

    companion object {
        /**
         * No destructive fallback is configured, so opening a file with no migration path to 4
         * fails rather than wiping the data. A database created fresh is built straight from the
         * entity definitions and skips the migrations.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "collector.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()

        /**
         * NOT NULL columns need a DEFAULT so that existing rows get syncState 0. The nullable
         * closedAt and syncError columns start as NULL.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE sessions ADD COLUMN closedAt INTEGER")
                db.execSQL("ALTER TABLE sessions ADD COLUMN syncState INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE scan_events ADD COLUMN syncState INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE scan_events ADD COLUMN syncError TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_scan_events_syncState ON scan_events (syncState)")
            }
        }

        /**
         * Column types, nullability and primary keys here must match the entity classes exactly,
         * or Room's schema validation rejects the database after migrating.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE sessions ADD COLUMN taskId TEXT")
                db.execSQL("ALTER TABLE scan_events ADD COLUMN itemKey TEXT")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_scan_events_sessionId_itemKey " +
                        "ON scan_events (sessionId, itemKey)",
                )
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS tasks (id TEXT NOT NULL, title TEXT NOT NULL, comment TEXT,
                       status TEXT NOT NULL, warehouseName TEXT, updatedAt INTEGER NOT NULL, etag TEXT,
                       fetchedAt INTEGER NOT NULL, linesTotal INTEGER NOT NULL, PRIMARY KEY(id))""",
                )
                // Task lines are keyed by (taskId, lineNo), so a lineNo may repeat across tasks
                // but not within one task.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS task_lines (taskId TEXT NOT NULL, lineNo INTEGER NOT NULL,
                       lineKey TEXT NOT NULL, name TEXT NOT NULL, article TEXT, characteristicName TEXT,
                       expectedQty REAL NOT NULL, unit TEXT NOT NULL, PRIMARY KEY(taskId, lineNo))""",
                )
                // A line can hold several keys. The (taskId, key) index serves lookups by task and
                // key regardless of line.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS task_keys (taskId TEXT NOT NULL, lineNo INTEGER NOT NULL,
                       key TEXT NOT NULL, barcode TEXT, unitsPerPack REAL, source TEXT NOT NULL, device TEXT,
                       PRIMARY KEY(taskId, lineNo, key))""",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_task_keys_taskId_key ON task_keys (taskId, key)")
                // Unlike task_keys, a binding has its own id, so the same task, line and key can
                // appear in several rows, for example once voided and once active.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS task_bindings (id TEXT NOT NULL, taskId TEXT NOT NULL,
                       lineNo INTEGER NOT NULL, key TEXT NOT NULL, source TEXT NOT NULL, unitsPerPack REAL,
                       boundAt INTEGER NOT NULL, voidedAt INTEGER, syncState INTEGER NOT NULL DEFAULT 0,
                       syncError TEXT, PRIMARY KEY(id))""",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_task_bindings_taskId_key ON task_bindings (taskId, key)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_task_bindings_syncState ON task_bindings (syncState)")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing tasks take kind 'recount' from the default. The new task_lines columns
                // default to 0, which keeps old rows valid under NOT NULL.
                db.execSQL("ALTER TABLE tasks ADD COLUMN kind TEXT NOT NULL DEFAULT 'recount'")
                db.execSQL("ALTER TABLE tasks ADD COLUMN sourceTitle TEXT")
                db.execSQL("ALTER TABLE tasks ADD COLUMN sourceBarcodes TEXT")
                db.execSQL("ALTER TABLE task_lines ADD COLUMN marked INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE task_lines ADD COLUMN pickedBarcodesQty REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE scan_events ADD COLUMN warningCode TEXT")
                db.execSQL("ALTER TABLE scan_events ADD COLUMN warningMessage TEXT")
                // The primary key (taskId, cis) lets each cis appear at most once per task,
                // whatever its lineNo.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS task_picked_cis (taskId TEXT NOT NULL, lineNo INTEGER NOT NULL,
                       cis TEXT NOT NULL, PRIMARY KEY(taskId, cis))""",
                )
            }
        }
    }
}
