/*
 * Runs pairing through the view model, as Settings does, against the stub server, which is started
 * once per class, with WorkManager renewed for each test. The right code must leave a paired state
 * with the stub's URL and non-empty token, device id and tenant id. A wrong code must leave the
 * device unpaired and show the expired-code toast.
 */
package ru.obrizo.collector.sync

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.obrizo.collector.CollectorApp
import ru.obrizo.collector.launchApp

/** Pairing as Settings does it: the typed address and code, against the stub. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication() as CollectorApp

    /**
     * Each test gets its own application, so WorkManager is rebuilt for it and closed afterwards.
     */
    @Before fun startWorkManager() = StubServer.startWorkManager(app)
    @After fun stopWorkManager() = StubServer.stopWorkManager()

    @Test
    fun pairsWithTheCodeTheServerIssued() {
        val (_, vm) = launchApp()
        val job = vm.pair(StubServer.url, StubServer.CODE)
        // `pair` returns a Job whose coroutine resumes on the main looper, so the looper is idled
        // until the job completes.
        StubServer.idleUntil { job.isCompleted }
        val state = app.syncStore.state.value
        assertTrue(state.paired)
        assertEquals(StubServer.url, state.serverUrl)
        assertTrue(state.token.isNotEmpty() && state.deviceId.isNotEmpty() && state.tenantId.isNotEmpty())
    }

    @Test
    fun wrongCodeLeavesTheDeviceUnpaired() {
        val (_, vm) = launchApp()
        val job = vm.pair(StubServer.url, "WRONG1")
        StubServer.idleUntil { job.isCompleted }
        assertFalse(app.syncStore.state.value.paired)
        // The exact toast text is asserted, so changing the message breaks this test.
        assertEquals("Код неверный или просрочен — запросите новый", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = StubServer.start()
        @AfterClass @JvmStatic fun stopStub() = StubServer.stop()
    }
}
