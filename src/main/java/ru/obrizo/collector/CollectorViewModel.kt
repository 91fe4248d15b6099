/*
 * Holds the collector's screen state and turns every scan, typed entry or task command into work.
 * The public entry points push Incoming values into an unbounded channel, and one coroutine
 * started in init drains it in order through process, so queued inputs never run concurrently with
 * each other. process routes each input by the current screen: task mode goes to TaskController,
 * sheet QR codes and barcodes can open tasks, Diagnostics keeps a rolling list, and Collect stores
 * a ScanEventEntity through the DAO and sets lastResult. Session, settings and sync actions run on
 * viewModelScope, and writes call requestSync, which schedules SyncWorker only when the device is
 * paired.
 */
package ru.obrizo.collector

import android.app.Application
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import ru.obrizo.collector.data.CollectorDao
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.ScanSource
import ru.obrizo.collector.data.SessionEntity
import ru.obrizo.collector.data.SessionWithCount
import ru.obrizo.collector.data.newScanEvent
import ru.obrizo.collector.export.ExportFiles
import ru.obrizo.collector.scanner.ScannerSettings
import ru.obrizo.collector.sync.SyncConfig
import ru.obrizo.collector.sync.SyncStore
import ru.obrizo.collector.sync.SyncWorker
import ru.obrizo.collector.sync.TaskRepository
import ru.obrizo.collector.task.TaskController
import ru.obrizo.collector.update.AppUpdater
import ru.obrizo.markingcode.Kind
import ru.obrizo.markingcode.Scan
import ru.obrizo.markingcode.SheetQr
import ru.obrizo.markingcode.parseTypedQuantity

class CollectorViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException unless the Application is a CollectorApp; db, syncStore,
     * updater and settingsStore all come from it.
     */
    private val collectorApp = app as CollectorApp
    internal val dao: CollectorDao = collectorApp.db.dao()
    private val feedback = Feedback(app)
    /**
     * Computed once and stamped on every stored scan event, and also handed to TaskController.
     */
    private val device = deviceLabel(app)

    /** Настройка и состояние синхронизации с сервером. */
    internal val syncStore: SyncStore = collectorApp.syncStore
    /** Режим сбора по документу задания. */
    val tasks: TaskController = TaskController(
        scope = viewModelScope, scans = dao, tasks = collectorApp.db.tasks(),
        repo = TaskRepository(collectorApp.db.tasks(), syncStore),
        feedback = feedback, device = device,
        toast = ::toast, requestSync = ::requestSync, sendNow = ::sendNow, showTaskScreen = { screen = Screen.Task },
    )

    /** Самообновление APK. */
    val updater: AppUpdater = collectorApp.updater

    val sync: StateFlow<SyncConfig> = syncStore.state

    /**
     * WhileSubscribed(5_000) keeps the DAO query running for five seconds after the last collector
     * leaves, so a brief resubscription does not restart it; 0 is shown until the first value
     * arrives.
     */
    val pendingCount: StateFlow<Int> = dao.pendingCount().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    /** Идёт привязка к серверу. */
    var pairingInProgress by mutableStateOf(false)
        internal set

    /**
     * Every later change goes through settingsStore.save followed by load, so this mirrors what
     * the store returns rather than the object passed in.
     */
    var settings by mutableStateOf(collectorApp.settingsStore.load())
        private set

    var screen by mutableStateOf<Screen>(Screen.Sessions)
        private set

    var activeSession by mutableStateOf<SessionEntity?>(null)
        private set

    /**
     * Copied into each collected event and each task scan; openSession resets it to empty.
     */
    var location by mutableStateOf("")

    var lastResult by mutableStateOf<LastResult?>(null)
        private set

    var diagnostics by mutableStateOf<List<DiagnosticScan>>(emptyList())
        private set

    val sessions: StateFlow<List<SessionWithCount>> = dao.sessions()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * snapshotFlow re-reads activeSession whenever that Compose state changes; flatMapLatest
     * cancels the previous session's query, and a null id gives an empty list.
     */
    val events: StateFlow<List<ScanEventEntity>> = snapshotFlow { activeSession?.id }
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else dao.events(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * With no replay, an intent reaches only collectors subscribed when it is emitted; the
     * one-slot buffer lets tryEmit succeed while a collector is still handling the previous
     * intent.
     */
    private val _share = MutableSharedFlow<Intent>(extraBufferCapacity = 1)
    val share: SharedFlow<Intent> = _share

    /**
     * UNLIMITED capacity means trySend does not fail for lack of space while the channel is open;
     * once onCleared closes it, trySend fails silently.
     */
    private val incoming = Channel<Incoming>(Channel.UNLIMITED)

    /** Фокус текстового поля: пока оно активно, перехват клавиш выключен. */
    var textInputFocused by mutableStateOf(false)

    /** Перехватывать ли клавиши-сканы на текущем экране. */
    val keyboardCaptureActive: Boolean
        get() = !textInputFocused &&
            (screen == Screen.Task ||
                settings.keyboardWedge &&
                (screen == Screen.Collect || screen == Screen.Diagnostics || screen == Screen.Sessions))

    /**
     * Called only from the init loop, so its reads and writes of screen, activeSession and
     * lastResult happen one input at a time.
     */
    private suspend fun process(input: Incoming) {
        // Quantity, LineNo and Undo act only on the Task screen and are dropped elsewhere; only
        // ScanIn continues.
        val scanInput = when (input) {
            is Incoming.Quantity -> {
                if (screen == Screen.Task) tasks.setQuantity(input.n)
                return
            }
            is Incoming.LineNo -> {
                if (screen == Screen.Task) tasks.bindToLine(input.n)
                return
            }
            Incoming.Undo -> {
                if (screen == Screen.Task) tasks.undoLast()
                return
            }
            is Incoming.ScanIn -> input
        }
        // Rebuilt from the current settings for every input, so a settings change applies to the
        // next scan.
        val options = settings.parseOptions()
        // Режим документа: набранное число уходит в задание как число, остальное — как скан.
        if (screen == Screen.Task) {
            // Цифры, набранные с клавиатуры, — это количество/индекс линии.
            val typed = if (scanInput.typed) parseTypedQuantity(scanInput.raw) else null
            if (typed != null) {
                tasks.typedNumber(typed)
            } else {
                tasks.onScan(scanInput.raw, scanInput.source, scanInput.symbology, options, location)
            }
            return
        }
        // On Diagnostics sheet QR codes are classified and listed like any other scan. Elsewhere a
        // sheet QR that does not parse as a task header gives an error and a toast.
        if (screen != Screen.Diagnostics && SheetQr.isSheet(scanInput.raw, options)) {
            val qr = SheetQr.parse(scanInput.raw, options)
            if (qr is SheetQr.Task) tasks.open(qr.taskId)
            else { feedback.error(); toast("Сначала отсканируйте QR задания в шапке листа") }
            return
        }
        val scan = Scan.classify(scanInput.raw, options)
        // На вкладке «Задания» штрихкод открывает подходящий документ.
        if (screen == Screen.Sessions && scan is Scan.Barcode) {
            // Up to three lookup keys; setOfNotNull drops null ones and merges equal values, such
            // as a normalized value identical to the trimmed raw text.
            val ids = setOfNotNull(scan.normalized, scan.gtin14, scanInput.raw.trim())
            if (!tasks.openBySourceBarcode(ids)) {
                feedback.error()
                toast("Документ не найден среди заданий ТСД. Обновите список или отсканируйте QR листа")
            }
            return
        }
        if (screen == Screen.Diagnostics) {
            // Newest first, capped at 20 entries; navigate empties the list on entering
            // Diagnostics.
            diagnostics = (listOf(DiagnosticScan(scanInput.source, scanInput.raw, scanInput.symbology, scan)) + diagnostics).take(20)
            if (scan is Scan.Invalid) feedback.error() else feedback.ok()
            return
        }
        val session = activeSession
        // This check runs before the null check below, so outside Collect a null classification
        // still shows the toast, while on Collect it is ignored with no feedback.
        if (screen != Screen.Collect || session == null) {
            feedback.error()
            toast("Откройте сбор, чтобы сканировать")
            return
        }
        if (scan == null) return
        // A finished session stores nothing; finishSession reloads activeSession so closedAt is
        // set here.
        if (session.closedAt != null) {
            feedback.error()
            lastResult = LastResult(ResultStatus.ERROR, "Сбор завершён", "Создайте новый сбор, чтобы продолжить")
            return
        }

        val markingCode = (scan as? Scan.Marking)?.code
        // Only marking codes carrying a CIS are looked up, so barcodes and invalid scans are never
        // flagged as duplicates; the lookup runs before insertEvent.
        val duplicateSession = markingCode?.cis?.let { cis -> dao.firstSessionWithCis(cis) }
        val duplicate = duplicateSession != null
        val event = newScanEvent(
            scan = scan,
            raw = scanInput.raw,
            source = scanInput.source,
            symbology = scanInput.symbology,
            sessionId = session.id,
            device = device,
            location = location,
            duplicate = duplicate,
        )
        // Invalid and duplicate scans are stored too, before the result is chosen.
        dao.insertEvent(event)
        requestSync()

        // Branch order sets the status. Example: a marking code whose CIS is found in this same
        // session gives DUPLICATE with the already-scanned text, while one found in a different
        // session gives the other-session text.
        lastResult = when {
            scan is Scan.Invalid -> LastResult(ResultStatus.ERROR, "Код не распознан", reasonText(scan.reason))
            duplicate -> LastResult(
                ResultStatus.DUPLICATE,
                if (duplicateSession == session.id) "Повтор: уже отсканирован" else "Повтор: есть в другом сборе",
                describe(event),
            )
            scan is Scan.Barcode -> LastResult(ResultStatus.BARCODE, "Штрихкод (не КМ)", describe(event))
            else -> {
                // Reaching this branch relies on scan being a Marking, so that markingCode is set.
                val code = markingCode!!
                // A unit code without a crypto tail is still accepted as OK; only an extra line is
                // appended to the detail.
                LastResult(
                    ResultStatus.OK,
                    if (code.kind == Kind.UNIT) "КМ принят" else "Короб (SSCC) принят",
                    describe(event) + if (code.kind == Kind.UNIT && !code.hasCryptoTail) "\nБез криптохвоста" else "",
                )
            }
        }
        // OK plays the success signal, BARCODE and DUPLICATE the warning, and ERROR the error.
        when (lastResult?.status) {
            ResultStatus.OK -> feedback.ok()
            ResultStatus.BARCODE, ResultStatus.DUPLICATE -> feedback.warn()
            else -> feedback.error()
        }
    }

    /**
     * The sound flag is applied before the consumer starts; the loop ends when onCleared closes
     * the channel.
     */
    init {
        feedback.soundEnabled = settings.sound
        viewModelScope.launch {
            for (input in incoming) process(input)
        }
    }

    fun onScan(raw: String, source: ScanSource, symbology: String? = null) {
        incoming.trySend(Incoming.ScanIn(raw, source, symbology))
    }

    /** Ввод с клавиатуры или сканера в режиме клавиатуры, собранный посимвольным перехватом. */
    fun onKeyboardInput(raw: String) {
        // The source follows the wedge setting, and typed = true lets the Task screen read the
        // text as a number.
        val source = if (settings.keyboardWedge) ScanSource.KEYBOARD else ScanSource.MANUAL
        incoming.trySend(Incoming.ScanIn(raw, source, null, typed = true))
    }

    /** Привязка к строке задания по её номеру. */
    fun setTaskLine(n: Int) { incoming.trySend(Incoming.LineNo(n)) }

    /**
     * Logs only the first ACTION_DOWN of a press; getUnicodeChar returns 0 for non-printing keys,
     * so those show no character. Example entry: "ENTER (66)". Newest first, at most 12.
     */
    fun onDiagnosticKey(e: KeyEvent) {
        if (e.action != KeyEvent.ACTION_DOWN || e.repeatCount > 0) return
        val unicode = e.getUnicodeChar(e.metaState)
        val char = if (unicode > 0) " «${unicode.toChar()}»" else ""
        keyLog = (listOf("${KeyEvent.keyCodeToString(e.keyCode).removePrefix("KEYCODE_")} (${e.keyCode})$char") + keyLog).take(12)
    }

    /**
     * Launched directly rather than queued, so it can interleave with inputs that process is
     * handling.
     */
    fun setQuantity(id: String, quantity: Int) = viewModelScope.launch { setQuantityAndSync(id, quantity) }

    /**
     * Queued like scans, so it is handled after any scan already waiting.
     */
    fun setTaskQuantity(n: Int) { incoming.trySend(Incoming.Quantity(n)) }

    /** Журнал последних нажатий клавиш на экране диагностики. */
    var keyLog by mutableStateOf<List<String>>(emptyList())
        private set

    fun undoTask() { incoming.trySend(Incoming.Undo) }

    /** Открыть задание по id. */
    fun openTask(id: String) {
        tasks.open(id)
    }

    fun closeTask() { tasks.close(); screen = Screen.Sessions }

    /**
     * Diagnostic lists are cleared on entering Diagnostics, not on leaving it.
     */
    fun navigate(to: Screen) {
        if (to == Screen.Diagnostics) {
            diagnostics = emptyList()
            keyLog = emptyList()
        }
        screen = to
    }

    fun createSession(name: String) = viewModelScope.launch {
        // A blank name falls back to the default name; if dao.activeSessionByName finds a session
        // with this name, it is reopened instead of creating another.
        val normalized = name.trim().ifEmpty { "Сбор" }
        val activeExisting = dao.activeSessionByName(normalized)
        if (activeExisting != null) openSession(activeExisting) else createSessionNamed(normalized)
    }

    fun openSession(s: SessionEntity) {
        // Задание ТСД открывается в режиме сбора документа.
        if (s.taskId != null) { openTask(s.taskId); return }
        activeSession = s
        lastResult = null
        location = ""
        screen = Screen.Collect
    }

    fun closeSession() {
        activeSession = null
        screen = Screen.Sessions
    }

    fun toggleCamera() {
        // Saves the flipped flag, then reloads, so settings reflects the stored value.
        collectorApp.settingsStore.save(settings.copy(camera = !settings.camera))
        settings = collectorApp.settingsStore.load()
    }

    fun saveSettings(s: ScannerSettings) {
        collectorApp.settingsStore.save(s)
        settings = collectorApp.settingsStore.load()
        // The sound flag is reapplied here because Feedback keeps its own copy from init.
        feedback.soundEnabled = settings.sound
        toast("Настройки сохранены")
        screen = Screen.Sessions
    }

    fun voidEvent(id: String) = viewModelScope.launch {
        val now = System.currentTimeMillis()
        // Voiding stamps the current time and leaves lastResult untouched, unlike undoLast.
        dao.markVoided(id, now)
        requestSync()
    }

    fun finishSession() = viewModelScope.launch {
        val current = activeSession ?: return@launch
        val now = System.currentTimeMillis()
        dao.closeSession(current.id, now)
        // Reloaded so the closed state is visible at once to process and the UI.
        activeSession = dao.session(current.id)
        requestSync()
        toast(if (syncStore.state.value.paired) "Сбор завершён, отправляем на сервер" else "Сбор завершён")
    }

    fun pair(serverUrl: String, code: String) = viewModelScope.launch { pairDevice(serverUrl, code) }

    fun unpair() {
        syncStore.unpair()
        toast("ТСД отвязан")
    }

    fun syncNow() {
        // Unlike requestSync, an unpaired device gets a toast instead of silently doing nothing.
        if (!syncStore.state.value.paired) {
            toast("ТСД не привязан к серверу — см. Настройки")
            return
        }
        SyncWorker.request(getApplication())
        toast("Отправляем…")
    }

    /** Выгрузить сразу, если ТСД привязан. */
    internal fun sendNow() {
        // Same paired check as requestSync; the only difference is the extra true passed to
        // SyncWorker.request.
        if (syncStore.state.value.paired) SyncWorker.request(getApplication(), true)
    }

    internal fun requestSync() {
        if (syncStore.state.value.paired) SyncWorker.request(getApplication())
    }

    fun undoLast() = viewModelScope.launch {
        val session = activeSession
        val sessionId = session?.id ?: return@launch
        // lastActive picks the target; an empty session only shows a toast. The result is reported
        // with OK status.
        val last = dao.lastActive(sessionId)
        if (last == null) {
            toast("Нечего отменять")
            return@launch
        }
        val now = System.currentTimeMillis()
        dao.markVoided(last.id, now)
        lastResult = LastResult(ResultStatus.OK, "Последний скан отменён", describe(last))
        requestSync()
    }

    fun export(sessionId: String) = viewModelScope.launch {
        val sess = dao.session(sessionId) ?: return@launch
        // Files are written on Dispatchers.IO; the toast and share intent follow only after
        // writing returns.
        val files = withContext(Dispatchers.IO) {
            exportSessionFiles(getApplication(), sess, sessionId)
        }
        toast("Сохранено: Android/data/${getApplication<Application>().packageName}/files/exports")
        _share.tryEmit(ExportFiles.shareIntent(getApplication(), files))
    }

    internal fun toast(msg: String) = Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show()

    companion object {
        /** Имя ТСД для привязки: модель и начало android_id. */
        internal fun pairName(app: Application): String {
            // Example: a model plus the first four ANDROID_ID characters, uppercased; trim removes
            // the trailing space when the id is empty.
            val suffix = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
                .orEmpty().take(4).uppercase()
            return "${Build.MODEL} $suffix".trim()
        }

        /**
         * Нормализация адреса сервера: убирает пробелы и хвостовой «/», без схемы добавляет https.
         */
        fun normalizeServerUrl(input: String): String? {
            var url = input.trim().trimEnd('/')
            if (url.isEmpty()) return null
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
            return url
        }

        private fun deviceLabel(app: Application): String {
            // Uses eight ANDROID_ID characters in their original case, unlike the four uppercased
            // ones in pairName.
            val id = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().take(8)
            return "${Build.MANUFACTURER} ${Build.MODEL} $id".trim()
        }
    }

    override fun onCleared() {
        feedback.release()
        // Closing the channel ends the init loop; later trySend calls then fail silently.
        incoming.close()
    }
}
