/*
 * Runs one sync through WorkManager against the stub server. The test pairs the device, seeds two
 * sessions and three scans, enqueues the worker, and drives the main looper until the unique
 * "sync" work finishes. It then checks the server's answers as stored locally: an accepted
 * session, an accepted duplicate with a warning, and a rejected session whose task was completed
 * on the server.
 */
package ru.obrizo.collector.sync

import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.obrizo.collector.CollectorApp
import ru.obrizo.collector.data.ScanSource
import ru.obrizo.collector.data.SessionEntity
import ru.obrizo.collector.data.SyncState
import ru.obrizo.collector.data.TaskStatus
import ru.obrizo.collector.data.newScanEvent
import ru.obrizo.collector.sync.TaskRepository.Refresh
import ru.obrizo.markingcode.Scan

/** A sync run through WorkManager: scans accepted, a warning, and a task closed on the server. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app = RuntimeEnvironment.getApplication() as CollectorApp

    @Before fun startWorkManager() = StubServer.startWorkManager(app)
    @After fun stopWorkManager() = StubServer.stopWorkManager()

    @Test
    fun sendsPendingScansAndAppliesTheAnswers() = runBlocking {
        StubServer.pair(app)
        val dao = app.db.dao()
        val tasks = app.db.tasks()
        // The completed task was fetched while it was still open here.
        val fetched = TaskRepository(tasks, app.syncStore).refresh(StubServer.COMPLETED_TASK) as Refresh.Ok
        tasks.upsertTask(fetched.task.copy(status = TaskStatus.OPEN))

        val plain = SessionEntity(UUID.randomUUID().toString(), "Сбор", System.currentTimeMillis())
        val closed = SessionEntity(
            UUID.randomUUID().toString(), "Пересчёт №16", System.currentTimeMillis(),
            taskId = StubServer.COMPLETED_TASK,
        )
        dao.insertSession(plain)
        dao.insertSession(closed)
        fun scan(raw: String, session: SessionEntity) =
            newScanEvent(Scan.classify(raw)!!, raw, ScanSource.MANUAL, null, session.id, "test", null, false)
        val km = "0104601234567893215abcDEF"
        val first = scan(km, plain)
        // The same code in the same session, one millisecond later, is the scan expected to draw
        // the "duplicate" warning.
        val repeat = scan(km, plain).copy(scannedAt = first.scannedAt + 1)
        // A scan in a session bound to the completed task, expected to be rejected with
        // TASK_CLOSED.
        val late = scan("4607654321015", closed)
        listOf(first, repeat, late).forEach { dao.insertEvent(it) }

        SyncWorker.request(app, now = true)
        val work = WorkManager.getInstance(app)
        StubServer.idleUntil {
            // Reported on every round because Robolectric never calls network callbacks, and the
            // worker's network constraint waits on them.
            StubServer.reportNetwork(app)
            // `all` is true on an empty list, so the loop ends at once if no work was enqueued
            // under "sync".
            work.getWorkInfosForUniqueWork("sync").get().all { it.state.isFinished }
        }

        val events = dao.eventsOnce(plain.id).associateBy { it.id }
        assertEquals(SyncState.SYNCED, events.getValue(first.id).syncState)
        // The warning puts the scan back in the queue; its second sending is accepted.
        assertEquals("duplicate", events.getValue(repeat.id).warningCode)
        assertEquals(SyncState.SYNCED, events.getValue(repeat.id).syncState)
        assertEquals(SyncState.SYNCED, dao.session(plain.id)!!.syncState)

        // `single()` fails unless exactly one event belongs to the closed session.
        val refused = dao.eventsOnce(closed.id).single()
        assertEquals(SyncState.REJECTED, refused.syncState)
        assertEquals(RejectReason.TASK_CLOSED, refused.syncError)
        assertEquals(SyncState.REJECTED, dao.session(closed.id)!!.syncState)
        // The local task ends COMPLETED, taken from the server during the sync.
        assertEquals(TaskStatus.COMPLETED, tasks.task(StubServer.COMPLETED_TASK)!!.status)
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = StubServer.start()
        @AfterClass @JvmStatic fun stopStub() = StubServer.stop()
    }
}
