package ru.obrizo.collector.sync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.obrizo.collector.CollectorApp

/**
 * Test helper: stubs/collector_stub.py for a test class, started before it and stopped after it,
 * so that the other tests' app starts find no update server. Its certificate, trust store and hosts file go to the folder of the
 * hosts file named by -Djdk.net.hosts.file (surefire's argLine), so the app's update URL reaches it.
 */
object StubServer {
    const val CODE = "TEST42"
    const val UPDATE_HOST = "api.vendor.example"

    /** Tasks of stubs/tasks.json. */
    const val RECOUNT_TASK = "a65742e4-88f9-400d-8ad7-b68df6d6919b"
    const val SHIPMENT_TASK = "834f1489-1fb8-426a-9a67-bf12c0217146"
    const val COMPLETED_TASK = "d2d94de2-382e-4436-82be-b20a52c199dc"

    /** Address typed in Settings for pairing. */
    lateinit var url: String
        private set
    lateinit var log: File
        private set
    lateinit var outDir: File
        private set

    private var process: Process? = null

    fun start() {
        outDir = File(System.getProperty("jdk.net.hosts.file")).absoluteFile.parentFile.apply { mkdirs() }
        log = File(outDir, "stub.log")
        // A loopback address of this worktree for the update server's port 443, so test runs of
        // other checkouts on this machine don't meet on it.
        val h = File(".").absoluteFile.normalize().path.hashCode() and 0xffffff
        val updateIp = "127.${1 + (h shr 16) % 254}.${1 + (h shr 8 and 0xff) % 254}.${1 + (h and 0xff) % 254}"
        val p = ProcessBuilder(
            "python3", "stubs/collector_stub.py", "--port", "0", "--code", CODE,
            "--out", outDir.path, "--update-ip", updateIp,
        ).redirectError(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        val ready = generateSequence { out.readLine() }.firstOrNull { it.startsWith("READY ") }
            ?: error("stub did not start: " + log.readText())
        val port = Regex("api_port=(\\d+)").find(ready)!!.groupValues[1]
        url = "http://localhost:$port"
        process = p
        trustStub()
        awaitHost(updateIp)
    }

    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
    }

    /**
     * The default SSL context may have been built from the trust store before the stub wrote it
     * (the app checks for updates at every start), so HTTPS defaults are pointed at it here.
     */
    private fun trustStub() {
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(File(outDir, "truststore.p12")).use {
            store.load(it, System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray())
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(store)
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, tmf.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
    }

    /** A lookup made before the hosts file existed stays cached for a while. */
    private fun awaitHost(ip: String) {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(40)
        while (runCatching { InetAddress.getByName(UPDATE_HOST).hostAddress }.getOrNull() != ip) {
            check(System.nanoTime() < until) { "$UPDATE_HOST does not resolve to $ip" }
            Thread.sleep(500)
        }
    }

    /**
     * WorkManager as a fresh process of this app has it. Robolectric creates androidx.startup's
     * provider, which initializes it, only when the provider is asked for, and keeps an earlier
     * test's instance (tied to that test's app) in a static.
     */
    fun startWorkManager(app: CollectorApp) {
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
    }

    /** Closes it again, so no later test meets this test's app through it. */
    fun stopWorkManager() {
        WorkManagerImpl.getInstance()?.close()
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Robolectric's ConnectivityManager does not call network callbacks, and WorkManager waits on
     * one for its network constraint; the connected network is reported to them as Android would.
     */
    fun reportNetwork(app: CollectorApp) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
        ).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, caps)
        }
    }

    /** Pairs the app as pairDevice does, for tests of what comes after pairing. */
    fun pair(app: CollectorApp) {
        app.syncStore.paired(url, ApiClient(url).pair(CODE, "Robolectric", "test"))
    }

    /** Runs the main looper until [done] holds; the app's coroutines resume on it. */
    fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < until) { "timed out; stub log:\n" + log.readText().takeLast(2000) }
            Thread.sleep(20)
        }
    }
}
