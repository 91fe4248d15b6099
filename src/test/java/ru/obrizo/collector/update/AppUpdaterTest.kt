package ru.obrizo.collector.update

import java.io.File
import java.security.MessageDigest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obrizo.collector.CollectorApp
import ru.obrizo.collector.sync.StubServer

/** The update from the manifest at the app's own URL: checked, downloaded, verified, installed. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication() as CollectorApp

    @Test
    fun downloadsTheOfferedApkAndHandsItToTheInstaller() {
        val updater = app.updater
        // The check the app made at its start has ended before this one is asked for.
        StubServer.idleUntil { !updater.state.value.checking }
        updater.check()
        StubServer.idleUntil { !updater.state.value.checking }
        val offer = updater.state.value.available!!
        val served = File(StubServer.outDir, "collector.apk")
        assertEquals(2L, offer.versionCode)
        assertEquals(served.length(), offer.size)
        assertEquals("Исправления и улучшения", offer.releaseNotes)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updater.install()
        // Robolectric's installer reports back at once on commit, which ends `busy`.
        StubServer.idleUntil { !updater.state.value.busy }
        assertEquals(sha256(served), sha256(File(app.cacheDir, "update/collector-2.apk")))
        val session = app.packageManager.packageInstaller.mySessions.single()
        assertEquals(app.packageName, session.appPackageName)
    }

    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = StubServer.start()
        @AfterClass @JvmStatic fun stopStub() = StubServer.stop()
    }
}
