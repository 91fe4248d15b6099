/*
 * Keeps this app up to date by itself: it checks an update manifest, downloads the offered APK
 * into a cache folder, checks the file, and hands it to the system installer. Everything the UI
 * needs is held in one state flow of UpdateUi values. check fills in `available`, install reads
 * it, and download and commit then run one after another on IO threads. The installer reports back
 * asynchronously through onInstallResult. Intents that need an Activity to start them go out on
 * the launch flow.
 */
package ru.obrizo.collector.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.IntentCompat
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Self-update: fetches the update manifest, downloads the APK, verifies its
 * size and SHA-256 against the manifest, and submits it to [PackageInstaller].
 * The install result comes back through [InstallResultReceiver] into
 * [onInstallResult].
 */
class AppUpdater(
    private val context: Context,
    private val manifestUrl: String,
) {
    /**
     * SupervisorJob means a failed check or install coroutine does not cancel the others.
     * Dispatchers.Main.immediate runs the code between IO switches on the main thread, without
     * re-dispatching when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Serializes downloads so two installs never write the shared cache directory at once.
    private val mutex = Mutex()

    /**
     * Read once at construction. Every isNewer/isRequired comparison uses this installed version
     * code.
     */
    private val currentCode: Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    private val currentName: String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /**
     * An empty manifest URL produces a disabled state, so checkIfDue and check return at once.
     */
    private val _state = MutableStateFlow(UpdateUi(enabled = manifestUrl.isNotEmpty(), currentVersion = currentName))
    val state: StateFlow<UpdateUi> = _state.asStateFlow()

    /**
     * Carries the settings screen and the install confirmation intent to the UI. trySend never
     * suspends, and receiveAsFlow gives each intent to one collector only once.
     */
    private val _launch = Channel<Intent>(Channel.BUFFERED)
    val launch: Flow<Intent> = _launch.receiveAsFlow()

    /**
     * Computed on every access. download fills this folder and check clears it.
     */
    private val dir: File
        get() = File(context.cacheDir, "update")

    /**
     * No check runs while one is in flight or an install is busy. With the default interval, a
     * check made 6 h earlier gives 21,600,000 ≥ 21,600,000, so check runs.
     */
    fun checkIfDue(maxAgeMs: Long = CHECK_EVERY_MS) {
        val s = _state.value
        if (!s.enabled || s.checking || s.busy) return
        if (s.checkedAt == null || System.currentTimeMillis() - s.checkedAt >= maxAgeMs) check()
    }

    fun check() {
        if (!_state.value.enabled || _state.value.checking) return
        // Set before launching, so a second call returns at the guard above instead of starting a
        // parallel fetch.
        _state.update { it.copy(checking = true) }
        scope.launch {
            try {
                // get throws on any non-200 status. Any exception here skips the state update and
                // lands in the catch below.
                val info = withContext(Dispatchers.IO) { UpdateManifest.parse(get(manifestUrl), manifestUrl) }
                val offer = UpdateManifest.isNewer(info, currentCode)
                _state.update {
                    it.copy(
                        available = info.takeIf { offer },
                        required = offer && UpdateManifest.isRequired(info, currentCode),
                        checkedAt = System.currentTimeMillis(),
                        // A pending error stays while an update is on offer;
                        // "already up to date" is not an error.
                        error = if (offer) it.error else null,
                    )
                }
                // Once there is nothing newer, anything cached is a leftover.
                if (!offer) withContext(Dispatchers.IO) { dir.deleteRecursively() }
            } catch (e: Exception) {
                // Recorded as checked, so the next attempt waits for the interval.
                Log.i(TAG, "update check failed: ${e.javaClass.simpleName}")
                _state.update { it.copy(checkedAt = System.currentTimeMillis()) }
            } finally {
                // Runs after success, failure or cancellation, so `checking` never stays stuck
                // true.
                _state.update { it.copy(checking = false) }
            }
        }
    }

    /**
     * Stores null when nothing is on offer.
     */
    fun dismiss() = _state.update { it.copy(dismissedVersion = it.available?.versionCode) }

    fun install() {
        val v = _state.value.available ?: return
        if (_state.value.busy) return // a download/install is already running — the button would otherwise fire twice
        // Without install permission, the user is sent to the system screen and shown a message.
        // Nothing is downloaded, and the user must tap install again after granting it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            _state.update { it.copy(error = "Разрешите установку из этого приложения и нажмите «Обновить» ещё раз") }
            _launch.trySend(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
            return
        }
        // Starts the progress display at 0 and clears the previous error before the coroutine
        // begins.
        _state.update { it.copy(downloadPercent = 0, error = null) }
        scope.launch {
            // A second install that is queued here waits. It then finds the verified file from the
            // first one in the cache and reuses it.
            mutex.withLock {
                try {
                    val apk = withContext(Dispatchers.IO) { download(v) }
                    // `installing` turns on only after the file is verified. It stays on until
                    // onInstallResult reports success or failure.
                    _state.update { it.copy(downloadPercent = null, installing = true) }
                    withContext(Dispatchers.IO) { commit(apk) }
                } catch (e: Exception) {
                    Log.w(TAG, "update failed: ${e.javaClass.simpleName}: ${e.message}")
                    _state.update { it.copy(downloadPercent = null, installing = false, error = "Не удалось скачать обновление: ${reason(e)}") }
                }
            }
        }
    }

    internal fun onInstallResult(intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE and so gets the generic message.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // `installing` stays true here. The final status arrives later in another broadcast.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system needs a confirmation screen; hand it to the UI to start.
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)?.let {
                    _launch.trySend(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                _state.update { it.copy(installing = false, error = null) }
            }
            else -> {
                // Only these statuses get a specific message. The raw status and system message go
                // to the log alone.
                val reason = when (status) {
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "Установка отменена"
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "Не хватает места на ТСД"
                    PackageInstaller.STATUS_FAILURE_CONFLICT,
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        "Эта сборка не обновляется автоматически: удалите приложение и поставьте с updates.example/download"
                    else -> "Не удалось установить обновление"
                }
                Log.w(TAG, "install status $status: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                _state.update { it.copy(installing = false, error = reason) }
            }
        }
    }

    /**
     * Reads the whole response body as one string. Caching is off so the manifest is always fresh,
     * and the connection is closed even when a non-200 status throws.
     */
    private fun get(url: String): String =
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 10_000; readTimeout = 15_000; useCaches = false
            try {
                if (responseCode != 200) throw IOException("HTTP $responseCode")
                inputStream.bufferedReader().use { it.readText() }
            } finally {
                disconnect()
            }
        }

    private fun download(v: UpdateInfo): File {
        // The cache name is keyed to the version; a cached file is reused only
        // when its size and SHA-256 match the manifest.
        dir.mkdirs()
        val apk = File(dir, "collector-${v.versionCode}.apk")
        // A missing file has length 0, so when the sizes differ the hash is never computed. A
        // matching cached file is returned without any network access.
        if (apk.length() != v.size || sha256(apk) != v.sha256) {
            // Also removes a `.part` file left over from an interrupted download.
            dir.listFiles()?.forEach { it.delete() } // superseded versions aren't worth keeping
            val staging = File(dir, "${apk.name}.part")
            val conn = URL(v.apkUrl).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000; conn.readTimeout = 60_000
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                val digest = MessageDigest.getInstance("SHA-256")
                // Byte count checked against the manifest size on every chunk. A stream longer
                // than promised fails as soon as it passes the size.
                var read = 0L
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    FileOutputStream(staging).use { out ->
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            read += n
                            if (read > v.size) throw IOException("size mismatch")
                            digest.update(buf, 0, n)
                            out.write(buf, 0, n)
                            // Only publish a percentage that changed.
                            val pct = (read * 100 / v.size).toInt()
                            // Updated from the IO thread; MutableStateFlow.update is atomic.
                            if (pct != _state.value.downloadPercent) _state.update { it.copy(downloadPercent = pct) }
                        }
                    }
                }
                // Catches a stream that ended early.
                if (read != v.size) throw IOException("size mismatch")
                // Never hand PackageInstaller bytes the manifest didn't vouch for.
                if (digest.digest().toHex() != v.sha256) throw IOException("checksum mismatch")
            } catch (e: Exception) {
                // Drop the partial file on failure.
                staging.delete()
                throw e
            } finally {
                conn.disconnect()
            }
            // The final name appears only after both checks pass, so a file under the versioned
            // name was verified when it was written.
            if (!staging.renameTo(apk)) throw IOException("rename failed")
        }
        return apk
    }

    private fun commit(apk: File) {
        val installer = context.packageManager.packageInstaller
        // setAppPackageName limits the session to installing this package.
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12+, this lets the system skip the confirmation when allowed.
                    // Otherwise STATUS_PENDING_USER_ACTION comes back through onInstallResult.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            },
        )
        // `use` closes the session after commit. The outcome is delivered to the receiver, not
        // returned.
        // Abandoned when writing or committing fails, so no open session is left behind.
        try {
            installer.openSession(id).use { session ->
                session.openWrite("collector.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    // Flushes the written bytes to storage before the stream is closed and the session
                    // committed.
                    session.fsync(out)
                }
                // The session id as request code keeps each session's PendingIntent separate from the
                // others.
                session.commit(
                    PendingIntent.getBroadcast(
                        context,
                        id,
                        Intent(context, InstallResultReceiver::class.java).setPackage(context.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            // MUTABLE so the system can fill in the status extras.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                PendingIntent.FLAG_MUTABLE
                            } else {
                                0
                            },
                    ).intentSender,
                )
            }
        } catch (e: Exception) {
            installer.abandonSession(id)
            throw e
        }
    }

    /**
     * Matches the exact messages thrown by download. Any other IOException, such as "HTTP 404" or
     * "rename failed", is shown as no connection.
     */
    private fun reason(e: Exception): String = when {
        // Goes straight to the screen.
        e.message == "checksum mismatch" || e.message == "size mismatch" -> "файл повреждён, попробуйте ещё раз"
        e is IOException -> "нет связи с сервером"
        else -> "ошибка"
    }

    companion object {
        private const val TAG = "AppUpdater"

        /** Default interval between update checks: six hours. */
        const val CHECK_EVERY_MS = 6 * 3_600_000L

        /**
         * Streams the file in 64 KB chunks, so the whole APK is never held in memory.
         */
        private fun sha256(f: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(f).use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            return digest.digest().toHex()
        }

        /**
         * Gives two lowercase hex digits per byte. The manifest checksum is compared as a string,
         * so it matches only when written in lowercase.
         */
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}
