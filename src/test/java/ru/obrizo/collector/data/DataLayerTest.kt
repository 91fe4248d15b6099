/*
 * Exercises the Room layer against Robolectric's application. Each test opens AppDatabase.build
 * and keeps the handle so the @After hook closes it. It then inserts sessions and events built by
 * newScanEvent from Scan.classify results. The tests cover: session counters following voids and
 * sync marks; sync acknowledgements that apply only while the quantity is unchanged; the lookup of
 * which session first holds a cis; migration of a hand-built version-one file; and the CSV pair
 * written by ExportFiles.
 */
package ru.obrizo.collector.data

import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.obrizo.collector.export.ExportFiles
import ru.obrizo.markingcode.Scan

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the most recently opened database, the one close releases.
     */
    private var db: AppDatabase? = null

    @After fun close() { db?.close() }

    private fun open() = AppDatabase.build(app).also { db = it }

    /**
     * Classifies raw with !!, so only codes Scan.classify accepts may be passed; every event is
     * MANUAL from device "dev" and scanned at now.
     */
    private fun event(raw: String, sessionId: String, now: Long = 1_000L) =
        newScanEvent(Scan.classify(raw)!!, raw, ScanSource.MANUAL, null, sessionId, "dev", null, false, now)

    @Test fun sessionCountsFollowScansVoidsAndSyncMarks() = runBlocking {
        val dao = open().dao()
        dao.insertSession(SessionEntity("s1", "Сбор", 1L))
        val a = event("4607000000014", "s1")
        val b = event("4607000000021", "s1")
        val c = event("4607000000014", "s1")
        listOf(a, b, c).forEach { dao.insertEvent(it) }
        // c is voided, a is acknowledged with its quantity of 1, and b is rejected. scanCount 2
        // leaves out c, and b is counted both as pending and as rejected.
        dao.markVoided(c.id, 5L)
        dao.markEventSynced(a.id, null, 1)
        dao.markEventRejected(b.id, "bad")
        val s = dao.sessions().first().single()
        assertEquals(2, s.scanCount)
        assertEquals(1, s.pendingCount)
        assertEquals(1, s.rejectedCount)
    }

    @Test fun eventSyncMarkOnlyWhenUnchangedSinceUpload() = runBlocking {
        val dao = open().dao()
        dao.insertSession(SessionEntity("s1", "Сбор", 1L))
        val e = event("4607000000014", "s1")
        dao.insertEvent(e)
        // Quantity changed after the batch was read: the stale acknowledgement is ignored.
        dao.setQuantity(e.id, 3)
        // The last argument is the quantity that was uploaded. An acknowledgement for 1 after the
        // quantity became 3 leaves the row pending; one for 3 clears it.
        dao.markEventSynced(e.id, null, 1)
        assertEquals(1, dao.pendingCountOnce())
        dao.markEventSynced(e.id, null, 3)
        assertEquals(0, dao.pendingCountOnce())
    }

    @Test fun firstSessionWithCisFindsEarliestActiveHolder() = runBlocking {
        val dao = open().dao()
        val km = "0104607000000014215ABCDEFGHIJKL\u001d91EE06\u001d92" + "A".repeat(44)
        val cis = (Scan.classify(km) as Scan.Marking).code.cis!!
        dao.insertSession(SessionEntity("s1", "a", 1L))
        dao.insertSession(SessionEntity("s2", "b", 2L))
        val first = event(km, "s1", now = 10L)
        dao.insertEvent(first)
        dao.insertEvent(event(km, "s2", now = 20L))
        // The event scanned at 10 in s1 wins over the one at 20 in s2. Once it is voided, s2 holds
        // the cis, and an unknown cis gives null.
        assertEquals("s1", dao.firstSessionWithCis(cis))
        dao.markVoided(first.id, 30L)
        assertEquals("s2", dao.firstSessionWithCis(cis))
        assertNull(dao.firstSessionWithCis("nothing"))
    }

    @Test fun versionOneFileMigratesToFourKeepingRows() = runBlocking {
        val file: File = app.getDatabasePath("collector.db").apply { parentFile!!.mkdirs() }
        // Builds the version-one schema by hand in the file AppDatabase opens, with one session
        // and one event of quantity 2, then sets user_version to 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE sessions (id TEXT NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(id))")
            v1.execSQL(
                "CREATE TABLE scan_events (id TEXT NOT NULL, sessionId TEXT NOT NULL, scannedAt INTEGER NOT NULL, " +
                    "source TEXT NOT NULL, device TEXT NOT NULL, raw TEXT NOT NULL, symbology TEXT, kind TEXT NOT NULL, " +
                    "gtin TEXT, serial TEXT, sscc TEXT, cis TEXT, canonical TEXT, barcode TEXT, " +
                    "hasCryptoTail INTEGER NOT NULL, reconstructed INTEGER NOT NULL, error TEXT, location TEXT, " +
                    "quantity INTEGER NOT NULL, duplicate INTEGER NOT NULL, voidedAt INTEGER, PRIMARY KEY(id))",
            )
            v1.execSQL("CREATE INDEX index_scan_events_sessionId ON scan_events (sessionId)")
            v1.execSQL("CREATE INDEX index_scan_events_cis ON scan_events (cis)")
            v1.execSQL("INSERT INTO sessions VALUES ('old', 'Старый', 7)")
            v1.execSQL(
                "INSERT INTO scan_events (id, sessionId, scannedAt, source, device, raw, kind, barcode, " +
                    "hasCryptoTail, reconstructed, quantity, duplicate) " +
                    "VALUES ('e1', 'old', 8, 'manual', 'dev', '4607000000014', 'barcode', '4607000000014', 0, 0, 2, 0)",
            )
            v1.version = 1
        }
        // Opening through AppDatabase runs the migrations; the old row, its quantity and its count
        // survive, and the tasks table exists but is empty.
        val dao = open().dao()
        val s = dao.sessions().first().single()
        assertEquals("Старый", s.session.name)
        assertEquals(1, s.scanCount)
        assertEquals(2, dao.eventsOnce("old").single().quantity)
        assertTrue(open().tasks().openTaskIds().isEmpty())
    }

    @Test fun exportWritesEventsAndSummaryOfTheSession() = runBlocking {
        val dao = open().dao()
        val session = SessionEntity("s1", "Склад 1", 1L)
        dao.insertSession(session)
        dao.insertEvent(event("4607000000014", "s1"))
        val files = ExportFiles.write(app, session, dao.eventsOnce("s1"))
        // File names end in "-events.csv" and "-summary.csv", both under "exports", and each
        // contains the scanned barcode.
        assertEquals(listOf("events.csv", "summary.csv"), files.map { it.name.substringAfterLast('-') })
        assertTrue(files.all { it.parentFile!!.name == "exports" })
        assertTrue(files[0].readText().contains("4607000000014"))
        assertTrue(files[1].readText().contains("4607000000014"))
    }
}
