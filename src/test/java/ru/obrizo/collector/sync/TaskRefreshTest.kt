package ru.obrizo.collector.sync

import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.obrizo.collector.CollectorApp
import ru.obrizo.collector.launchApp
import ru.obrizo.collector.Screen

/** The task list from the server, a task opened with its lines, and its refresh answered 304. */
@RunWith(RobolectricTestRunner::class)
class TaskRefreshTest {
    private val app = RuntimeEnvironment.getApplication() as CollectorApp

    @Test
    fun listRefreshesAndATaskOpensWithItsLinesThenRefreshesByEtag() {
        StubServer.pair(app)
        val (_, vm) = launchApp()
        val tasks = app.db.tasks()

        val list = vm.tasks.refreshList()
        StubServer.idleUntil { list.isCompleted }
        assertNull(vm.tasks.listError)
        // The completed task is not in the server's list of open tasks.
        assertEquals(
            setOf(StubServer.RECOUNT_TASK, StubServer.SHIPMENT_TASK),
            runBlocking { tasks.openTaskIds() }.toSet(),
        )

        val open = vm.tasks.open(StubServer.RECOUNT_TASK)
        StubServer.idleUntil { open.isCompleted }
        assertEquals(Screen.Task, vm.screen)
        assertEquals(listOf(1, 2, 3), runBlocking { tasks.linesOnce(StubServer.RECOUNT_TASK) }.map { it.lineNo })
        assertEquals(3, runBlocking { tasks.keysOnce(StubServer.RECOUNT_TASK) }.size)

        // Opened again with its lines stored, the task is refreshed at once with its ETag.
        val notModified = "GET /api/v1/device/tasks/${StubServer.RECOUNT_TASK} HTTP/1.1\" 304"
        val before = StubServer.log.readText().split(notModified).size
        vm.tasks.open(StubServer.RECOUNT_TASK)
        StubServer.idleUntil { StubServer.log.readText().split(notModified).size > before }
        StubServer.idleUntil { runBlocking { tasks.linesOnce(StubServer.RECOUNT_TASK) }.size == 3 }
        vm.closeTask()
        StubServer.idleUntil { !vm.tasks.listRefreshing }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = StubServer.start()
        @AfterClass @JvmStatic fun stopStub() = StubServer.stop()
    }
}
