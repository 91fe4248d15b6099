/*
 * Maps an outgoing intent to the system screen it would open, with the two answers a person can
 * give there, and prints intents and shared files as indented text. The installer shadow stands in
 * for Robolectric's package installer session, which reports success at once. `commit` stores the
 * session's status receiver and sends it STATUS_PENDING_USER_ACTION with a confirm intent.
 * `answer` later sends the final status for that intent's session id and drops the receiver.
 * `answer` must come after `commit`: `send` throws `Usage` when no receiver waits under the id.
 */
package ru.obrizo.collector.start

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/** What the system shows when the app leaves for it, and how a person's answer comes back. */
internal enum class SystemScreen(val title: String, val ok: String, val back: String) {
    CHOOSER("share chooser", "share to an app that opens the files (shows them here)", "close the chooser"),
    UNKNOWN_SOURCES("settings: install unknown apps", "allow installs from this app and return", "return without allowing"),
    CONFIRM_INSTALL("package installer: confirm the update", "install (a device would then restart the app as the new version)", "cancel"),
    PERMISSION("permission request", "allow", "deny"),
    OTHER("activity outside the app", "return", "return"),
    ;

    companion object {
        /**
         * Any action not listed, a null action included, falls to OTHER.
         */
        fun of(intent: Intent) = when (intent.action) {
            Intent.ACTION_CHOOSER -> CHOOSER
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> UNKNOWN_SOURCES
            // Only the confirm intent that `InstallSessionShadow.commit` puts in its pending
            // status carries this action.
            InstallSessionShadow.ACTION_CONFIRM_INSTALL -> CONFIRM_INSTALL
            PackageManager.ACTION_REQUEST_PERMISSIONS -> PERMISSION
            else -> OTHER
        }
    }
}

internal object Intents {
    /**
     * The first line joins action, data, type, package, component and flags with single spaces,
     * leaving out each part that is null. Flags are left out when zero, so flags 1 print as
     * "flags=0x1" and flags 0 print nothing.
     */
    fun describe(intent: Intent, indent: String = "  "): List<String> {
        val lines = mutableListOf<String>()
        lines += indent + listOfNotNull(
            intent.action,
            intent.data?.let { "data=$it" },
            intent.type?.let { "type=$it" },
            intent.`package`?.let { "package=$it" },
            intent.component?.let { "component=${it.flattenToShortString()}" },
            intent.flags.takeIf { it != 0 }?.let { "flags=0x${Integer.toHexString(it)}" },
        ).joinToString(" ")
        // Extras go two spaces deeper than the intent's own line.
        intent.extras?.let { extras(it, "$indent  ", lines) }
        return lines
    }

    @Suppress("DEPRECATION")
    private fun extras(b: Bundle, indent: String, lines: MutableList<String>) {
        // Sorted keys keep the printed order independent of the Bundle's internal order.
        for (key in b.keySet().sorted()) {
            // A nested Intent, such as a chooser's wrapped one, is described recursively one level
            // deeper. Collections and arrays print one element per line, and byte arrays print
            // only their size.
            when (val v = b.get(key)) {
                is Intent -> { lines += "$indent$key:"; lines += describe(v, "$indent  ") }
                is Collection<*> -> { lines += "$indent$key:"; v.forEach { lines += "$indent  $it" } }
                is Array<*> -> { lines += "$indent$key:"; v.forEach { lines += "$indent  $it" } }
                is ByteArray -> lines += "$indent$key: ${v.size} bytes"
                else -> lines += "$indent$key: $v"
            }
        }
    }

    /** The files a share hands over, read through the app's content provider as the receiving app reads them. */
    @Suppress("DEPRECATION")
    fun showShared(app: Application, chooser: Intent, out: PrintStream) {
        // A chooser wraps the real send intent in EXTRA_INTENT; a bare send intent is read as it
        // is.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: chooser
        // A list of streams is tried first, then a single stream; with neither, only EXTRA_TEXT is
        // printed.
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            ?: listOfNotNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        send.getStringExtra(Intent.EXTRA_TEXT)?.let { out.println(it) }
        for (uri in uris) {
            // When the query gives no cursor or no row, the header falls back to the uri itself.
            val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
            // Reads the whole file as UTF-8 and drops a leading byte order mark; the `!!` throws
            // if the resolver returns no stream.
            val text = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }.removePrefix("\uFEFF")
            out.println("── ${name ?: uri} ──")
            // Trailing empty lines are dropped, so a file ending in a newline prints no blank
            // indented line.
            text.lines().dropLastWhile { it.isEmpty() }.forEach { out.println("  $it") }
        }
    }
}

/**
 * The package installer's side of a session commit, as a device plays it: the status receiver first
 * gets STATUS_PENDING_USER_ACTION with the confirmation screen to start, and the final status
 * once the person confirms or cancels there. (Robolectric's own session reports success at once,
 * with no status.)
 */
@Implements(PackageInstaller.Session::class)
class InstallSessionShadow : ShadowPackageInstaller.ShadowSession() {

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // The session id sits in a private field of the Robolectric superclass, read by reflection
        // (see SESSION_ID).
        val id = SESSION_ID.getInt(this)
        // The receiver is stored before sending, because `send` looks it up by this id.
        receivers[id] = statusReceiver
        send(id, PackageInstaller.STATUS_PENDING_USER_ACTION) {
            putExtra(Intent.EXTRA_INTENT, Intent(ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id))
        }
    }

    companion object {
        const val ACTION_CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL"
        private val SESSION_ID = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId").apply { isAccessible = true }
        /**
         * Shared by all sessions and threads; each entry lives from `commit` until `answer`.
         */
        private val receivers = ConcurrentHashMap<Int, IntentSender>()

        /** The person's answer on the confirmation screen: installed, or aborted. */
        fun answer(confirm: Intent, install: Boolean) {
            // An intent without a session id gives -1, for which no receiver is stored, so `send`
            // throws `Usage`.
            val id = confirm.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
            send(id, if (install) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE_ABORTED) {
                putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, if (install) "INSTALL_SUCCEEDED" else "INSTALL_FAILED_ABORTED: User rejected permissions")
            }
            // The receiver is removed only after sending, so a second answer for the same session
            // throws `Usage`.
            receivers.remove(id)
        }

        private fun send(id: Int, status: Int, extras: Intent.() -> Unit) {
            val app = RuntimeEnvironment.getApplication()
            // The fill-in intent's session id, status and package name are merged into the stored
            // IntentSender's intent; `extras` then adds the message or confirm intent.
            val fillIn = Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.packageName)
                .apply(extras)
            (receivers[id] ?: throw Usage("no installer session $id is waiting")).sendIntent(app, 0, fillIn, null, null)
        }
    }
}
