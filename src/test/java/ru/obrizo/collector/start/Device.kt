package ru.obrizo.collector.start

import android.app.Activity
import android.app.Application
import android.app.QueuedWork
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import java.io.BufferedReader
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import ru.obrizo.collector.scanner.ScannerSettingsStore

/** A mistake in what the person typed: reported, and the session goes on. */
internal class Usage(message: String) : Exception(message)

/**
 * The device around the app: it creates the application from the manifest, launches the launcher
 * activity, shows what the windows show, and turns the person's lines into touches, typing, key
 * presses, scanner broadcasts, time passing and the system's answers.
 */
internal class Device(private val data: File?, private val input: BufferedReader, private val echo: Boolean) {
    private val out = System.out
    private val looper = shadowOf(Looper.getMainLooper())
    private val roots = mutableListOf<ViewRootForTest>()
    private lateinit var app: Application
    private var controller: ActivityController<out Activity>? = null
    private val activity get() = controller?.get()?.takeUnless { it.isDestroyed }

    /** A system screen in front of the app, started by the app, waiting for the person's answer. */
    private var system: Pair<SystemScreen, Intent>? = null
    private var stopped = false
    private var drawPosted = false
    private val toldNetwork = mutableSetOf<ConnectivityManager.NetworkCallback>()
    private var wifi: NetworkCapabilities? = null
    private var seenToasts = 0
    private lateinit var quietThreads: Set<Thread>
    private val crashes = java.util.concurrent.ConcurrentLinkedQueue<Pair<Thread, Throwable>>()

    fun run() {
        quietThreads = Thread.getAllStackTraces().keys
        // Frames come every 16 ms of the app's clock, as a display's vsync does, when the clock
        // gets there (Robolectric's default runs a frame as soon as one is asked for, so an endless
        // animation keeps the main looper busy for ever).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS))
        // An exception nothing catches ends the app's process on a device; here it ends the run.
        val crash = Thread.UncaughtExceptionHandler { t, e -> crashes += t to e }
        Thread.setDefaultUncaughtExceptionHandler(crash)
        Thread.currentThread().uncaughtExceptionHandler = crash
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        app = createApplication()
        launch()
        settle()
        show()
        while (true) {
            if (!echo) { out.print("> "); out.flush() }
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            if (echo) out.println("> $line")
            try {
                if (!act(line)) break
            } catch (e: Usage) {
                out.println("! ${e.message}")
                continue
            } catch (e: Throwable) {
                if (crashes.isEmpty()) out.println("the app crashed: $e")
                throw e
            }
            show()
        }
        close()
    }

    private fun createApplication(): Application {
        if (data != null) {
            // The kept folders go where Robolectric will put the app's data directory
            // (<package>-dataDir) and the external storage (external-files), before the app starts.
            val base = RuntimeEnvironment.getTempDirectory().basePath
            for ((name, dir) in listOf("$PACKAGE-dataDir" to "data", "external-files" to "external")) {
                val target = File(data, dir).apply { mkdirs() }
                Files.createSymbolicLink(base.resolve(name), target.toPath())
            }
        }
        val app = RuntimeEnvironment.getApplication()
        check(data == null || File(app.dataDir.path).canonicalFile == File(data, "data").canonicalFile) {
            "the app's data directory is ${app.dataDir}, not in $data"
        }
        out.println("${app.javaClass.name} created" + (data?.let { ", data in $it" } ?: ", fresh data"))
        return app
    }

    /** Starts the activity the launcher starts, from the manifest's MAIN/LAUNCHER entry. */
    private fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest names no launcher activity")
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // A phone's windows open in touch mode: nothing has the focus until it is touched.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        controller = Robolectric.buildActivity(cls, intent).setup()
        out.println("${cls.name} launched")
    }

    /** Runs one line; false ends the session. */
    private fun act(line: String): Boolean {
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val open = system
        if (open != null && command !in setOf("system", "wait", "scan", "quit", "help")) {
            throw Usage("the ${open.first.title} is in front: answer with `system ok` (${open.first.ok}) or `system back` (${open.first.back})")
        }
        if (activity == null && command !in setOf("launch", "wait", "scan", "quit", "help")) {
            throw Usage("the app is closed: `launch` opens it again")
        }
        when (command) {
            "tap" -> touch(target(rest), hold = false)
            "hold" -> touch(target(rest), hold = true)
            "type" -> type(rest)
            "clear" -> field(rest).node.config[SemanticsActions.SetText].action!!(AnnotatedString(""))
            "ime" -> (focusedField() ?: throw Usage("no field has the focus")).node.config.getOrNull(SemanticsActions.OnImeAction)
                ?.action?.invoke() ?: throw Usage("the field has no keyboard action")
            "key" -> rest.split(' ').filter { it.isNotEmpty() }.ifEmpty { throw Usage("key NAME…") }.forEach(::key)
            "keys" -> unescape(rest).forEach(::typeChar)
            "scan" -> scan(rest)
            "scroll" -> scroll(rest)
            "back" -> press(KeyEvent.KEYCODE_BACK, 0)
            "wait" -> wait(rest.ifEmpty { "0" }.toDoubleOrNull() ?: throw Usage("wait [SECONDS]"))
            "system" -> answer(rest)
            "launch" -> if (activity == null) launch() else throw Usage("the app is open")
            "quit" -> return false
            "help" -> out.println(HELP)
            else -> throw Usage("unknown action `$command` (`help` lists them)")
        }
        afterAction(longer = command == "wait")
        return true
    }

    private fun afterAction(longer: Boolean) {
        settle(if (longer) 30_000 else 10_000)
        crashes.peek()?.let { (t, e) ->
            out.println("the app crashed (thread ${t.name}): $e")
            throw e
        }
        val a = controller?.get()
        if (a != null && a.isFinishing && !a.isDestroyed) {
            controller!!.pause().stop().destroy()
            settle()
            out.println("(the app's activity has finished: `launch` opens it again)")
        }
        watchSystem()
    }

    // ---- the screen ----

    private fun windows() = ScreenReader.read(roots.toList())

    private fun show() {
        val open = system
        if (open != null) {
            out.println("── ${open.first.title} ── (system ok: ${open.first.ok}; system back: ${open.first.back})")
            out.println()
            return
        }
        if (activity == null) { out.println("(no app window)"); out.println(); return }
        ScreenReader.print(windows(), out)
    }

    /** "NAME" or "NAME #2" (the second thing of that name). */
    private fun target(spec: String, filter: (Item) -> Boolean = { true }): Item {
        if (spec.isEmpty()) throw Usage("name what to act on, as the screen shows it")
        val m = Regex("^(.*?)\\s+#(\\d+)$").find(spec)
        return ScreenReader.find(windows(), m?.groupValues?.get(1) ?: spec, m?.groupValues?.get(2)?.toInt() ?: 1, filter)
    }

    private fun touch(item: Item, hold: Boolean) {
        val view = item.root.view
        val x = item.bounds.center.x
        val y = item.bounds.center.y
        val window = IntArray(2).also { view.rootView.getLocationOnScreen(it) }
        val down = SystemClock.uptimeMillis()
        motion(view.rootView, MotionEvent.ACTION_DOWN, down, x, y, window)
        if (hold) looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L)) else looper.idle()
        motion(view.rootView, MotionEvent.ACTION_UP, down, x, y, window)
    }

    private fun motion(target: View, action: Int, downTime: Long, x: Float, y: Float, window: IntArray) {
        // Raw coordinates are the screen's, the event's own are the window's, as a touchscreen gives them.
        val e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + window[0], y + window[1], 0)
        e.source = InputDevice.SOURCE_TOUCHSCREEN
        e.offsetLocation(-window[0].toFloat(), -window[1].toFloat())
        target.dispatchTouchEvent(e)
        e.recycle()
    }

    private fun focusedField() = windows().flatMap { it.items }.firstOrNull { it.isField && it.isFocused }

    /** The field called [name]; without a name, the focused field or the only one. */
    private fun field(name: String): Item {
        if (name.isNotEmpty()) return target(name) { it.isField }
        focusedField()?.let { return it }
        return windows().flatMap { it.items }.filter { it.isField }.singleOrNull()
            ?: throw Usage("say which field: `type FIELD = TEXT`")
    }

    /** "FIELD = TEXT" or "TEXT": the keyboard's text goes in at the end of the field. */
    private fun type(spec: String) {
        val name = if (" = " in spec) spec.substringBefore(" = ").trim() else ""
        val text = unescape(if (" = " in spec) spec.substringAfter(" = ") else spec)
        var item = field(name)
        if (!item.isFocused) {
            item.node.config[SemanticsActions.RequestFocus].action!!()
            settle()
            item = windows().flatMap { it.items }.first { it.node.id == item.node.id }
        }
        val c = item.node.config
        val length = c.getOrNull(SemanticsProperties.EditableText)?.length ?: 0
        c.getOrNull(SemanticsActions.SetSelection)?.action?.invoke(length, length, false)
        c[SemanticsActions.InsertTextAtCursor].action!!(AnnotatedString(text))
    }

    private fun scroll(direction: String) {
        val sign = when (direction) { "down", "" -> 1f; "up" -> -1f; else -> throw Usage("scroll down|up") }
        val top = windows().lastOrNull() ?: throw Usage("nothing to scroll")
        val list = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            if (n.config.contains(SemanticsProperties.VerticalScrollAxisRange) && n.config.contains(SemanticsActions.ScrollBy)) list += n
            n.children.forEach(::walk)
        }
        walk(top.root.semanticsOwner.rootSemanticsNode)
        val node = list.maxByOrNull { it.boundsInRoot.height } ?: throw Usage("nothing to scroll")
        val range = node.config[SemanticsProperties.VerticalScrollAxisRange]
        node.config[SemanticsActions.ScrollBy].action!!(0f, sign * node.boundsInRoot.height * 0.8f)
        // The list moves over the next frames; a person's scroll has come to rest before the next touch.
        do { val at = range.value(); settle() } while (range.value() != at)
    }

    // ---- keys and the scanner ----

    /** "Enter", "Backspace", "5", "A", "Ctrl+H", or any KEYCODE_ name without its prefix. */
    private fun key(spec: String) {
        var meta = 0
        val parts = spec.split('+')
        for (m in parts.dropLast(1)) meta = meta or when (m.lowercase()) {
            "ctrl" -> KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
            "shift" -> KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON
            "alt" -> KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON
            else -> throw Usage("unknown modifier $m")
        }
        val name = parts.last()
        val code = when (name.lowercase()) {
            "enter" -> KeyEvent.KEYCODE_ENTER
            "backspace" -> KeyEvent.KEYCODE_DEL
            "delete" -> KeyEvent.KEYCODE_FORWARD_DEL
            "esc", "escape" -> KeyEvent.KEYCODE_ESCAPE
            "up", "down", "left", "right" -> KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name.uppercase())
            else -> KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        }
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw Usage("unknown key $name")
        press(code, meta)
    }

    /** One character as a keyboard (or a scanner in keyboard mode) sends it; GS as Ctrl+H. */
    private fun typeChar(ch: Char) {
        if (ch == '\u001D') return press(KeyEvent.KEYCODE_H, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        if (ch == '\n') return press(KeyEvent.KEYCODE_ENTER, 0)
        val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(charArrayOf(ch))
        if (events == null) {
            // No key makes this character: it comes as a string event, as from an input method.
            dispatchKey(KeyEvent(SystemClock.uptimeMillis(), ch.toString(), KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        } else {
            events.forEach { dispatchKey(it) }
        }
    }

    private fun press(code: Int, meta: Int) {
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            dispatchKey(KeyEvent(t, SystemClock.uptimeMillis(), action, code, 0, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD))
        }
    }

    /** Keys go to the top window, as the window with the focus gets them: the activity's reaches MainActivity.dispatchKeyEvent. */
    private fun dispatchKey(e: KeyEvent) {
        val top = roots.lastOrNull { it.view.isAttachedToWindow && it.view.isShown }?.view?.rootView
            ?: activity!!.window.decorView
        top.dispatchKeyEvent(e)
        looper.idle()
    }

    /** "[type=SYMBOLOGY] DATA": the broadcast a scanner sends, with the action and extras the app's settings name. */
    private fun scan(spec: String) {
        val m = Regex("^type=(\\S+)\\s+(.*)$").find(spec)
        val data = unescape(m?.groupValues?.get(2) ?: spec)
        if (data.isEmpty()) throw Usage("scan [type=SYMBOLOGY] DATA")
        val s = ScannerSettingsStore(app).load()
        val intent = Intent(s.intentAction)
        if (s.stringExtra.isNotBlank()) intent.putExtra(s.stringExtra, data)
        if (s.bytesExtra.isNotBlank()) intent.putExtra(s.bytesExtra, data.toByteArray(Charsets.UTF_8))
        if (m != null && s.symbologyExtra.isNotBlank()) intent.putExtra(s.symbologyExtra, m.groupValues[1])
        app.sendBroadcast(intent)
    }

    // ---- time ----

    /** Time passes for the app (its clock and main thread) and for its background work alike. */
    private fun wait(seconds: Double) {
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        while (SystemClock.uptimeMillis() < end) {
            val step = minOf(100L, end - SystemClock.uptimeMillis())
            draw()
            looper.idleFor(Duration.ofMillis(step))
            Thread.sleep(step)
        }
    }

    /**
     * Lets the app finish what the last action started: main-thread tasks and frames due within a
     * frame, and work on its own background threads; done once the screen stays the same and no
     * thread of the app is running or has handed the main thread new work.
     */
    private fun settle(maxMs: Long = 10_000) {
        val start = System.nanoTime()
        var last: List<List<String>>? = null
        var still = 0
        while (true) {
            // A task due now was handed to the main thread since the last look (a background
            // result coming back): the app is still at work.
            val quiet = looper.isIdle
            looper.idle()
            network()
            draw()
            // The clock moves on to the next frame or task when that is at most a frame away.
            val now = SystemClock.uptimeMillis()
            val vsync = (ShadowChoreographer.getNextVsyncTimeNanos() / 1_000_000).takeIf { it > now }
            val next = listOfNotNull(looper.nextScheduledTaskTime.toMillis().takeIf { it > 0 }, vsync).minOrNull()
            if (next != null && next - now <= FRAME_MS) looper.idleFor(Duration.ofMillis(maxOf(next - now, 1)))
            val busy = busyThreads()
            val screen = windows().map { it.lines }
            if (screen == last && busy.isEmpty() && quiet) { if (++still >= 3) return } else still = 0
            last = screen
            if ((System.nanoTime() - start) / 1_000_000 > maxMs) {
                out.println("(still working: ${busy.joinToString { it.name }}; `wait` gives it more time)")
                return
            }
            Thread.sleep(15)
        }
    }

    /**
     * A device ends each frame by drawing, where Compose measures and places what is pending,
     * and a view that needs drawing asks for a frame. Robolectric draws nothing, so the host does
     * that part: at the end of the next frame, after the frame's recomposition.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun draw() {
        if (drawPosted) return
        val shown = roots.filter { it.view.isAttachedToWindow }
        val framePending = ShadowChoreographer.getNextVsyncTimeNanos() / 1_000_000 > SystemClock.uptimeMillis()
        if (framePending || shown.any { it.hasPendingMeasureOrLayout }) {
            drawPosted = true
            Choreographer.getInstance().postCallback(Choreographer.CALLBACK_COMMIT, {
                drawPosted = false
                roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            }, null)
        }
    }

    /**
     * The device's network: Wi-Fi with internet, as the system reports it to the app's network
     * callbacks (WorkManager's network constraint waits for that); Robolectric reports nothing.
     */
    private fun network() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork ?: return
        val caps = wifi ?: ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            for (c in WIFI) shadowOf(caps).addCapability(c)
            shadowOf(cm).setNetworkCapabilities(network, caps)
            wifi = caps
        }
        for (callback in shadowOf(cm).networkCallbacks - toldNetwork) {
            toldNetwork += callback
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, caps)
        }
    }

    private fun busyThreads() = Thread.getAllStackTraces().keys.filter {
        it !in quietThreads && it !== Thread.currentThread() && it.state == Thread.State.RUNNABLE
    }

    // ---- the system ----

    /** What the app asked of the system since the last look: toasts, and activities to start. */
    private fun watchSystem() {
        val toasts = shadowOf(app).shownToasts.size
        if (toasts > seenToasts) out.println("(toast: ${ShadowToast.getTextOfLatestToast()})")
        seenToasts = toasts
        if (system != null) return
        val intent = shadowOf(app).nextStartedActivity ?: return
        val screen = SystemScreen.of(intent)
        out.println("the app starts an activity:")
        Intents.describe(intent).forEach(out::println)
        // The permission dialog and the chooser cover the app only in part: it pauses without stopping.
        open(screen, intent, stop = screen != SystemScreen.CHOOSER && screen != SystemScreen.PERMISSION)
    }

    /** The system screen comes in front: the app's activity pauses, and stops where the screen covers it. */
    private fun open(screen: SystemScreen, what: Intent, stop: Boolean) {
        system = screen to what
        controller!!.pause()
        if (stop) controller!!.stop()
        stopped = stop
        settle()
    }

    /** "ok" or "back": the person's answer on the system screen; then the app's activity comes back. */
    private fun answer(spec: String) {
        val (screen, what) = system ?: throw Usage("no system screen is open")
        val ok = when (spec) { "ok" -> true; "back" -> false; else -> throw Usage("system ok|back") }
        when (screen) {
            SystemScreen.CHOOSER -> if (ok) Intents.showShared(app, what, out)
            SystemScreen.UNKNOWN_SOURCES -> if (ok) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            SystemScreen.CONFIRM_INSTALL -> InstallSessionShadow.answer(what, install = ok)
            SystemScreen.PERMISSION -> {
                // The answer comes back as the system sends it: the result of the request's activity,
                // so the activity counts its request as answered and may ask again.
                val r = shadowOf(activity!!).lastRequestedPermission
                if (ok) shadowOf(app).grantPermissions(*r.requestedPermissions) else shadowOf(app).denyPermissions(*r.requestedPermissions)
                val result = if (ok) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                shadowOf(activity!!).receiveResult(what, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(r.requestedPermissions.size) { result }))
            }
            SystemScreen.OTHER -> {}
        }
        system = null
        if (stopped) controller!!.restart()
        controller!!.resume().topActivityResumed(true)
    }

    private fun close() {
        // Pending SharedPreferences writes reach the disk before the process ends.
        QueuedWork.waitToFinish()
        out.println("(end)")
    }

    companion object {
        private const val PACKAGE = "ru.obrizo.collector"
        private const val FRAME_MS = 16L
        private val WIFI = intArrayOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
        )

        /** \xHH, \uHHHH, \n, \t and \\ in typed text, scans and keys (\x1d is the GS separator). */
        fun unescape(s: String): String {
            val b = StringBuilder()
            var i = 0
            while (i < s.length) {
                val c = s[i++]
                if (c != '\\' || i >= s.length) { b.append(c); continue }
                when (val e = s[i++]) {
                    'x' -> { b.append(s.substring(i, i + 2).toInt(16).toChar()); i += 2 }
                    'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    'n' -> b.append('\n')
                    't' -> b.append('\t')
                    else -> b.append(e)
                }
            }
            return b.toString()
        }

        private val HELP = """
            tap NAME [#N]        touch the button, row or text the screen shows as NAME (#N: the Nth of that name)
            hold NAME [#N]       touch and hold (long press)
            type [FIELD =] TEXT  type TEXT at the end of FIELD (without FIELD: the focused or only field)
            clear [FIELD]        empty the field
            ime                  the on-screen keyboard's action key (Done, Go, Search) on the focused field
            key NAME…            press keys: Enter, Backspace, Tab, Esc, Up, 0-9, A-Z, Ctrl+H …
            keys TEXT            type TEXT as key presses, as a scanner in keyboard mode does (add `key Enter`)
            scan [type=SYM] DATA a scanner broadcast with the action and extras the app's settings name
            scroll down|up       scroll the list on the screen
            back                 the Back key
            wait [SECONDS]       let time pass (without SECONDS: until the app's background work is done)
            system ok|back       answer a system screen the app opened (chooser, settings, installer, permission)
            launch               open the app again after its activity has finished
            quit                 end (end of input does too)
            In TEXT and DATA: \x1d (GS), \uHHHH, \n, \t, \\.
        """.trimIndent()
    }
}
