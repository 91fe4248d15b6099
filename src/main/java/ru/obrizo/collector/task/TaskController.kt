/*
 * Drives the task-counting screen. It keeps Compose snapshot state for the open task, focus line,
 * banner, tiles and undo, and exposes database flows keyed on the open task id. Scans enter
 * through onScan, which builds a tally from one-shot DAO reads and asks TaskScanLogic for a
 * decision. That decision either moves focus, binds a key to a line, or writes a scan event
 * through record. Each write that changes counted data is followed by requestSync, and reversible
 * writes push an UndoStep onto a bounded stack that undoLast unwinds. open must run first, because
 * onScan returns at once while taskId is null.
 */
package ru.obrizo.collector.task

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import java.util.UUID
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.obrizo.collector.Feedback
import ru.obrizo.collector.data.BindingSource
import ru.obrizo.collector.data.CollectorDao
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.ScanKind
import ru.obrizo.collector.data.ScanSource
import ru.obrizo.collector.data.SessionEntity
import ru.obrizo.collector.data.TaskBindingEntity
import ru.obrizo.collector.data.TaskDao
import ru.obrizo.collector.data.TaskEntity
import ru.obrizo.collector.data.TaskListItem
import ru.obrizo.collector.data.TaskPending
import ru.obrizo.collector.data.TaskStatus
import ru.obrizo.collector.data.newScanEvent
import ru.obrizo.collector.shortSerial
import ru.obrizo.collector.sync.TaskRepository
import ru.obrizo.markingcode.ParseOptions
import ru.obrizo.markingcode.Scan
import ru.obrizo.markingcode.SheetQr

/** Экран режима «Задание»: состояние и команды. */
class TaskController(
    private val scope: CoroutineScope,
    private val scans: CollectorDao,
    internal val tasks: TaskDao,
    internal val repo: TaskRepository,
    internal val feedback: Feedback,
    private val device: String,
    /** Запросить синхронизацию. */
    private val requestSync: () -> Unit,
    /** Отправить на сервер сейчас. */
    private val sendNow: () -> Unit,
    private val toast: (String) -> Unit,
    /** Перейти на экран задания (вызывается после открытия задания). */
    private val showTaskScreen: () -> Unit,
) {
    /**
     * Key for all per-task flows below: they re-key through snapshotFlow whenever it changes. Only
     * open and close assign it.
     */
    var taskId by mutableStateOf<String?>(null)
        private set

    /** Строка в фокусе. */
    var focusLineNo by mutableStateOf<Int?>(null)
        private set

    /**
     * Each command handler overwrites it, so it always shows the result of the latest action.
     */
    var banner by mutableStateOf<TaskBanner?>(null)
        internal set
    /** Плитки выбора строки для неизвестного кода. */
    var tiles by mutableStateOf<Tiles?>(null)
        private set
    /**
     * True only while open downloads a task that has no local lines.
     */
    var loading by mutableStateOf(false)
        private set

    /** Пояснение, почему данные могли устареть. */
    var offlineNote by mutableStateOf<String?>(null)
        internal set

    /** Последний принятый код задания — цель для ввода количества. */
    var lastEvent by mutableStateOf<ScanEventEntity?>(null)
        private set

    /** Неизвестный код, ждущий, когда его привяжут числом строки (ручным вводом). */
    var pendingUnknownKey by mutableStateOf<String?>(null)
        private set

    /**
     * Newest step is at the end, and push drops the oldest past MAX_UNDO. canUndo mirrors whether
     * it is non-empty, because the deque itself is not observed by Compose.
     */
    private val undo = ArrayDeque<UndoStep>()
    var canUndo by mutableStateOf(false)
        private set

    /**
     * WhileSubscribed(5000) keeps the DAO query alive for 5 s after the last collector leaves, so
     * a quick screen switch does not restart it.
     */
    val visibleTasks: StateFlow<List<TaskListItem>> = tasks.visibleTasks()
        .stateIn(
            scope, SharingStarted.WhileSubscribed(5000L),
            emptyList<TaskListItem>(),
        )

    /**
     * flatMapLatest drops the previous task's flow when taskId changes. A null id yields null.
     */
    val task: StateFlow<TaskEntity?> = snapshotFlow { taskId }
        .flatMapLatest { id -> if (id == null) flowOf(null) else tasks.taskFlow(id) }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000L), null)

    /**
     * The four combined flows only act as triggers and their values are ignored. Any change to the
     * task, its lines, bindings or events makes buildTally reread everything with one-shot
     * queries.
     */
    val tally: StateFlow<TaskTally?> = snapshotFlow { taskId }
        .flatMapLatest { id ->
            if (id == null) flowOf(null)
            else combine(
                tasks.taskFlow(id), tasks.lines(id), tasks.bindings(id), tasks.taskEvents(id),
            ) { t, _, _, _ -> buildTally(id, t) }
        }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000L), null)

    /** Показ «Пересчёт выполнен». */
    var completeShown by mutableStateOf(false)
        internal set

    /**
     * Announces completion only on a false-to-true change of allDone for the same task. Example:
     * emissions for task A of false, false, true set completeShown once, at the third; later true
     * emissions do nothing because wasDone is already true.
     */
    init {
        // Пересчёт завершился на открытом задании — сообщаем об этом один раз.
        scope.launch {
            tally.collect { t ->
                val done = t?.allDone == true
                // The first emission after a task switch only records the task. Opening a task
                // that is already fully counted therefore gives no completion signal.
                if (watchedTask != taskId) {
                    watchedTask = taskId
                } else if (done && !wasDone) {
                    completeShown = true
                    feedback.ok()
                }
                // Updated on every emission, including the switch emission, so the next comparison
                // uses the current task's state.
                wasDone = done
            }
        }
    }

    /** Оператор отпустил «Пересчёт выполнен». */
    fun dismissComplete() {
        completeShown = false
    }

    /**
     * Same keyed pattern as task: null while no task is open.
     */
    val pending: StateFlow<TaskPending?> = snapshotFlow { taskId }
        .flatMapLatest { id -> if (id == null) flowOf(null) else tasks.pending(id) }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000L), null)

    /**
     * Set by closeAndSend and cleared when the UI calls sendingShown.
     */
    var sending by mutableStateOf(false)
        private set

    /** Открытая сессия текущего задания. */
    val openSession: StateFlow<SessionEntity?> = snapshotFlow { taskId }
        .flatMapLatest { id -> if (id == null) flowOf(null) else tasks.openSessionFlow(id) }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000L), null)

    /** Список сейчас обновляется с сервера. */
    var listRefreshing by mutableStateOf(false)
        private set

    /** Когда список заданий последний раз удачно обновили с сервера. */
    var listUpdatedAt by mutableStateOf<Long?>(null)
        private set

    /** Последняя неудачная попытка обновить список, текстом. */
    var listError by mutableStateOf<String?>(null)
        private set

    /** Обновить список заданий с сервера прямо сейчас (с показом, удалось ли). */
    fun refreshList() = scope.launch {
        // Runs in scope, so the returned Job finishes after the server answer.
        refreshListNow()
    }

    private suspend fun refreshListNow() {
        // Overlapping calls are dropped, not queued. Both refreshList and openBySourceBarcode pass
        // through this guard.
        if (listRefreshing) return
        listRefreshing = true
        // Only isSuccess is inspected, so any failure shows the same fixed text. listUpdatedAt
        // keeps the last successful time.
        val result = repo.refreshList()
        listRefreshing = false
        if (result.isSuccess) {
            listUpdatedAt = System.currentTimeMillis()
            listError = null
        } else {
            listError = "Нет связи с сервером"
        }
    }

    /**
     * Tries local tasks first, then refreshes the list from the server once and tries again.
     * Returns true as soon as open is launched, before its download or checks finish. Example:
     * variants not found locally but present after the refresh returns true on the second find.
     */
    suspend fun openBySourceBarcode(variants: Set<String>): Boolean {
        suspend fun find(): TaskEntity? =
            tasks.tasksWithSourceBarcodes().firstOrNull { task ->
                task.sourceBarcodeList().any { it in variants }
            }

        find()?.let {
            // open returns immediately with a Job. Download failures later appear only as a toast.
            open(it.id)
            return true
        }
        refreshListNow()
        find()?.let {
            open(it.id)
            return true
        }
        return false
    }

    /** Открыть задание по id. Если строк ещё нет локально — качает с сервера (с экраном загрузки). */
    fun open(id: String) = scope.launch {
        // Needs both the task row and at least one line, so a task row without lines is still
        // downloaded.
        val hasLines = tasks.task(id) != null && tasks.linesOnce(id).isNotEmpty()
        if (!hasLines) {
            // Задание ещё не загружено на этот ТСД — с сервера. Это может длиться секунды.
            loading = true
            val r = repo.refresh(id)
            loading = false
            // Only Ok continues. Each failure gives error feedback and a toast, and leaves the
            // previously open task and its state untouched.
            when (r) {
                is TaskRepository.Refresh.Ok -> Unit
                TaskRepository.Refresh.NotFound -> {
                    feedback.error()
                    toast("Задание не найдено на сервере")
                    return@launch
                }
                TaskRepository.Refresh.NotPaired -> {
                    feedback.error()
                    toast("ТСД не привязан к серверу — см. Настройки")
                    return@launch
                }
                is TaskRepository.Refresh.Offline -> {
                    feedback.error()
                    toast("Не удалось загрузить задание: ${r.message}")
                    return@launch
                }
            }
        }
        // Per-task state is reset only on a real switch. Reopening the current task keeps focus,
        // undo and the pending key. After close, taskId is null, so any reopen resets.
        if (taskId != id) {
            // Другое задание — сбросить всё, относящееся к прежнему.
            taskId = id
            focusLineNo = null
            pendingUnknownKey = null
            lastEvent = null
            undo.clear()
            canUndo = false
            hideTiles()
            banner = null
        }
        feedback.ok()
        showTaskScreen()
        // Фоновое обновление задания с сервера.
        startRefresh(id, immediately = hasLines)
    }

    /**
     * Stops remove mode and its timer first, then clears watchedTask so the next tally emission
     * counts as a task switch. Setting taskId to null turns all per-task flows to null, and the
     * list is refreshed for the list screen.
     */
    fun close() {
        stopRemoveMode()
        watchedTask = null
        completeShown = false
        refreshJob?.cancel()
        hideTiles()
        taskId = null
        offlineNote = null
        refreshList()
    }

    /** Фоновое обновление открытого задания. */
    private var refreshJob: Job? = null

    /** Задание, за завершением пересчёта которого следит подписка на подсчёт. */
    internal var watchedTask: String? = null

    /** Пересчёт этого задания уже был завершён при прошлом подсчёте. */
    internal var wasDone = false

    /** Сколько предупреждений было в прошлом подсчёте (см. TaskTallyCollector). */
    internal var warnCount = 0

    /**
     * Cancelling the previous job keeps at most one background refresh loop per controller.
     */
    private fun startRefresh(id: String, immediately: Boolean) {
        refreshJob?.cancel()
        refreshJob = scope.launch { runRefreshLoop(immediately, id) }
    }

    // ---- ввод ----

    suspend fun onScan(
        raw: String,
        source: ScanSource,
        symbology: String?,
        options: ParseOptions,
        location: String,
    ) {
        // Scans are ignored while no task is open.
        val tid = taskId ?: return
        // Raw text goes to exactly one parser: sheet codes never reach Scan.classify, so scan is
        // null for them and sheet is null for everything else.
        val isSheet = SheetQr.isSheet(raw, options)
        val sheet = if (isSheet) SheetQr.parse(raw, options) else null
        val scan = if (!isSheet) Scan.classify(raw, options) else null

        // Any new scan dismisses tiles from a previous unknown code, before any early return
        // below.
        hideTiles()

        // Чужой QR листа — переключиться на то задание.
        if (sheet is SheetQr.Task && sheet.taskId != tid) {
            // A sheet QR for another task switches tasks without the status check below.
            open(sheet.taskId)
            return
        }

        // Задание должно существовать и быть открытым в 1С.
        val task = tasks.task(tid)
        // The status check uses the local task row, so it reflects the last download or refresh.
        if (task == null || !TaskStatus.acceptsScans(task.status)) {
            feedback.error()
            banner = TaskBanner(
                TaskBanner.Tone.ERROR, "Задание закрыто в 1С",
                "Сканы по нему не принимаются",
            )
            return
        }

        // Подсчёт по заданию — один раз на скан.
        val tally = buildTally(tid, task)

        // Режим «убрать»: сняли с полки.
        if (removeMode && scan != null && !isSheet) {
            // tally here is the local snapshot built above; it shadows the tally StateFlow
            // property. Sheet QRs skip remove mode and go through the normal decision.
            removeByScan(tid, scan, tally)
            return
        }

        // Focus and the pending key are captured before pendingUnknownKey is cleared. A pending
        // key is used by exactly one following scan, whatever that scan decides.
        val state = TaskScanState(tid, focusLineNo, pendingUnknownKey)
        val decision = TaskScanLogic.decide(sheet, isSheet, scan, state, tally)
        pendingUnknownKey = null

        when (decision) {
            is TaskDecision.OpenTask -> open(decision.taskId)
            is TaskDecision.Info -> {
                feedback.ok()
                banner = TaskBanner(TaskBanner.Tone.INFO, decision.title, decision.details)
            }
            is TaskDecision.Reject -> {
                feedback.error()
                banner = TaskBanner(TaskBanner.Tone.ERROR, decision.title, decision.details)
            }
            is TaskDecision.Focus -> {
                // The previous focus is saved for the undo step before it is overwritten.
                val from = focusLineNo
                focusLineNo = decision.lineNo
                // Relies on decide returning only line numbers present in the tally.
                val line = tally.line(decision.lineNo)!!
                val binding = decision.bindKey?.let { bind(tid, decision.lineNo, it, TaskScanLogic.bindingSource(decision)!!) }
                // Pushed even when nothing was bound. Undoing such a step only restores the
                // previous focus.
                push(UndoStep.Focused(decision.lineNo, binding?.id, from, lastEvent, decision.bindKey))
                feedback.ok()
                banner = TaskBanner(
                    TaskBanner.Tone.OK,
                    (if (binding != null) "Привязан к строке " else "Строка ") + decision.lineNo,
                    line.line.name,
                )
            }
            is TaskDecision.Record -> record(tid, task, decision, scan!!, raw, source, symbology, location, tally)
        }
    }

    /**
     * Stores an event for every outcome, including UNKNOWN, REPEAT, OVER and INVALID. The outcome
     * only changes feedback and banner, so OVER asks the operator to press Undo, which voids this
     * event. The tally passed in was built before the insert, so it excludes this event.
     */
    private suspend fun record(
        tid: String,
        task: TaskEntity,
        d: TaskDecision.Record,
        scan: Scan,
        raw: String,
        source: ScanSource,
        symbology: String?,
        location: String,
        tally: TaskTally,
    ) {
        // Открытая сессия задания или новая.
        val session = tasks.openSession(tid) ?: run {
            // The session is created lazily on the first recorded scan of the task. Its name is
            // the task title cut to 200 characters.
            val s = SessionEntity(
                id = UUID.randomUUID().toString(), name = task.title.take(200),
                createdAt = System.currentTimeMillis(), taskId = tid,
            )
            scans.insertSession(s)
            s
        }

        // Only marking codes are checked for duplicates. The lookup runs before insertEvent.
        val dupCis = (scan as? Scan.Marking)?.code?.cis
        val isDup = dupCis != null && scans.firstSessionWithCis(dupCis) != null

        val event = newScanEvent(scan, raw, source, symbology, session.id, device, location, isDup)
        scans.insertEvent(event)
        // lastEvent and focus are captured before they change, so UndoStep.Scanned can restore
        // them.
        val before = lastEvent
        val focusBefore = focusLineNo
        lastEvent = event

        // Привязка кода к строке в фокусе, если решение этого требует.
        var bound: TaskBindingEntity? = null
        // Binds only when the scan has a key and the decision asks for it. The !! on focusLineNo
        // and bindingSource relies on decide setting them in that case.
        scan.key?.let { key ->
            if (d.bindToFocus) {
                bound = bind(tid, d.focusLineNo!!, key, TaskScanLogic.bindingSource(d)!!)
            }
        }
        // Focus moves only when the decision names a line; otherwise it stays.
        d.focusLineNo?.let { focusLineNo = it }
        push(UndoStep.Scanned(event, bound?.id, focusBefore, before))
        requestSync()

        // Empty when the decision has no focus line or the line is not in the tally.
        val lineName = d.focusLineNo?.let { tally.line(it) }?.line?.name.orEmpty()
        when (d.outcome) {
            TaskDecision.Outcome.KNOWN -> {
                feedback.ok()
                banner = TaskBanner(
                    TaskBanner.Tone.OK, "+${unitsText(event, tally)} · строка ${d.focusLineNo}", lineName,
                )
            }
            TaskDecision.Outcome.BOUND_TO_FOCUS -> {
                feedback.bound()
                banner = TaskBanner(
                    TaskBanner.Tone.OK, "Привязан к строке ${d.focusLineNo}", lineName,
                )
            }
            TaskDecision.Outcome.UNKNOWN -> {
                feedback.unknown()
                // Stays null when the scan has no key, so a typed number then goes to setQuantity
                // instead of bindToLine.
                pendingUnknownKey = scan.key
                val display = event.barcode ?: event.gtin ?: scan.key ?: ""
                banner = TaskBanner(
                    TaskBanner.Tone.UNKNOWN, "Не распознан. Номер строки?",
                    display + " — наберите номер строки и Enter или отсканируйте QR строки",
                )
                // Tiles appear only for a keyed scan, and showTiles ignores an empty candidate
                // list.
                scan.key?.let { showTiles(it, display, tally.tileCandidates()) }
            }
            TaskDecision.Outcome.REPEAT -> {
                feedback.warn()
                banner = TaskBanner(
                    TaskBanner.Tone.REPEAT, if (tally.shipment) "Уже взят" else "Уже отсканирован",
                    "Повторный КМ не считается",
                )
            }
            TaskDecision.Outcome.REPEAT_OTHER -> {
                feedback.warn()
                banner = TaskBanner(
                    TaskBanner.Tone.REPEAT, "Уже взят", "Этот КМ взят на другом ТСД",
                )
            }
            // counted excludes this event because the tally predates the insert, so its units are
            // added. Example: counted 4.0, one pack of 6 units gives 10 against a plan of 8: "уже
            // 10 из 8".
            TaskDecision.Outcome.OVER -> {
                feedback.error()
                val line = d.focusLineNo?.let { tally.line(it) }
                val after = (line?.counted ?: 0.0) + unitsOf(event, tally)
                val planned = line?.line?.expectedQty ?: 0.0
                banner = TaskBanner(
                    TaskBanner.Tone.ERROR,
                    "Лишний: уже ${fmt(after)} из ${fmt(planned)}",
                    "$lineName. Верните на полку и нажмите «Отменить»",
                )
            }
            TaskDecision.Outcome.NEEDS_KM -> {
                feedback.warn()
                banner = TaskBanner(
                    TaskBanner.Tone.REPEAT, "Отсканируйте код маркировки",
                    "$lineName: +${unitsText(event, tally)} без КМ — в УПД не попадёт",
                )
            }
            TaskDecision.Outcome.NOT_IN_ORDER -> {
                feedback.error()
                banner = TaskBanner(
                    TaskBanner.Tone.ERROR, "Этого товара нет в заказе",
                    (event.barcode ?: event.gtin ?: scan.key ?: "") + " — верните на полку",
                )
            }
            TaskDecision.Outcome.BOX -> {
                feedback.ok()
                banner = TaskBanner(TaskBanner.Tone.INFO, "Короб", "Раскроется на сервере")
            }
            TaskDecision.Outcome.INVALID -> {
                feedback.error()
                banner = TaskBanner(
                    TaskBanner.Tone.ERROR, "Код не распознан", (scan as? Scan.Invalid)?.message.orEmpty(),
                )
            }
        }
    }

    /**
     * Non-barcode kinds count as one unit. A barcode counts quantity × unitsPerPack of its
     * resolved key, with 1.0 when there is no key or no resolution. Example: quantity 3,
     * unitsPerPack 12 gives 36.0.
     */
    private fun unitsOf(e: ScanEventEntity, tally: TaskTally): Double =
        if (e.kind != ScanKind.BARCODE.code) 1.0
        else e.quantity * (e.itemKey?.let { tally.resolver.resolve(it)?.unitsPerPack } ?: 1.0)

    /**
     * Used both by onScan and by the tally flow. A null task counts as not a shipment.
     */
    private suspend fun buildTally(tid: String, task: TaskEntity?): TaskTally = TaskTally.build(
        lines = tasks.linesOnce(tid), serverKeys = tasks.keysOnce(tid),
        bindings = tasks.bindingsOnce(tid), events = tasks.taskEventsOnce(tid),
        picked = tasks.pickedOnce(tid), shipment = task != null && task.isShipment,
    )

    // ---- убрать со строки ----

    private suspend fun removeByScan(tid: String, scan: Scan, tally: TaskTally) {
        // Every scan in remove mode restarts the idle countdown, even one that removes nothing.
        startRemoveTimer()
        val now = System.currentTimeMillis()
        // Only events not yet voided can be removed.
        val mine = tasks.taskEventsOnce(tid).filter { it.voidedAt == null }
        when (scan) {
            is Scan.Marking -> {
                val cis = scan.code.cis
                // The last matching event is used for the banner.
                val victim = mine.lastOrNull { it.cis == cis }
                if (victim == null) {
                    // Distinguishes a code taken on another device from a code never taken, using
                    // the tally's pickedByOthers set.
                    if (tally.pickedByOthers.contains(cis)) {
                        feedback.error()
                        banner = TaskBanner(TaskBanner.Tone.ERROR, "Взят на другом ТСД",
                            "Убрать может только тот ТСД, где его взяли")
                    } else {
                        feedback.error()
                        banner = TaskBanner(TaskBanner.Tone.ERROR, "Этот КМ не взят", "Убирать нечего")
                    }
                    return
                }
                // Every live event with this CIS is voided with the same timestamp. Removals are
                // not pushed onto the undo stack.
                mine.filter { it.cis == cis }.forEach { scans.markVoided(it.id, now) }
                if (lastEvent?.cis == cis) lastEvent = null
                requestSync()
                feedback.ok()
                banner = TaskBanner(TaskBanner.Tone.INFO, "Убран", shortCode(victim))
            }
            is Scan.Barcode -> {
                val key = scan.key
                val victim = mine.lastOrNull { it.kind == ScanKind.BARCODE.code && it.itemKey == key }
                if (victim == null) {
                    feedback.error()
                    banner = TaskBanner(TaskBanner.Tone.ERROR, "Этот товар не взят", scan.normalized)
                    return
                }
                // Removes one from the latest matching barcode event; at quantity 1 or less the
                // event is voided instead. Example: quantity 3 becomes 2, quantity 1 becomes
                // voided.
                if (victim.quantity > 1) scans.setQuantity(victim.id, victim.quantity - 1)
                else scans.markVoided(victim.id, now)
                if (lastEvent?.id == victim.id) lastEvent = null
                requestSync()
                feedback.ok()
                // Line name comes from resolving the scan key to a line; the banner falls back to
                // the normalized barcode.
                val name = tally.resolver.resolve(key ?: "")?.let { tally.line(it.lineNo) }?.line?.name
                banner = TaskBanner(TaskBanner.Tone.INFO, "Убран 1", name ?: scan.normalized)
            }
            is Scan.Invalid -> {
                feedback.error()
                banner = TaskBanner(TaskBanner.Tone.ERROR, "Код не распознан",
                    "В режиме «убрать» сканируйте взятый товар")
            }
        }
    }

    var removeMode by mutableStateOf(false)
        private set
    private var removeJob: Job? = null

    /**
     * Turning the mode on starts the idle timer, and turning it off cancels it through
     * stopRemoveMode.
     */
    fun toggleRemoveMode() {
        if (removeMode) {
            stopRemoveMode()
        } else {
            startRemoveTimer()
            removeMode = true
        }
        feedback.ok()
        banner = TaskBanner(
            TaskBanner.Tone.INFO,
            if (removeMode) "Режим: убрать" else "Режим «убрать» выключен",
            if (removeMode) "Сканируйте то, что возвращаете на полку" else "",
        )
    }

    private fun stopRemoveMode() {
        removeJob?.cancel()
        removeMode = false
    }

    /**
     * When the timer fires, the mode switches off and the banner changes without any sound
     * feedback.
     */
    private fun startRemoveTimer() {
        removeJob?.cancel()
        removeJob = scope.launch {
            delay(REMOVE_IDLE_MS)
            removeMode = false
            banner = TaskBanner(TaskBanner.Tone.INFO, "Режим «убрать» выключен", "30 секунд без сканов")
        }
    }

    // ---- отмена (общий undo-стек) ----

    private fun push(step: UndoStep) {
        // Once the stack exceeds MAX_UNDO, the oldest steps are silently lost.
        undo.addLast(step)
        while (undo.size > MAX_UNDO) undo.removeFirst()
        canUndo = true
    }

    /**
     * Unit codes print GTIN and the shortened serial behind their GS1 identifiers 01 and 21. Other
     * kinds print the barcode or nothing.
     */
    private fun shortCode(e: ScanEventEntity): String =
        if (e.kind == ScanKind.UNIT.code) "01 ${e.gtin ?: ""} 21 ${shortSerial(e.serial ?: "")}"
        else e.barcode ?: ""

    /**
     * Text twin of unitsOf. Example: unitsPerPack 6 gives "6"; a pack key with unknown nesting
     * gives the "1 уп." note; anything else gives "1".
     */
    private fun unitsText(e: ScanEventEntity, tally: TaskTally): String {
        if (e.kind != ScanKind.BARCODE.code) return "1"
        val itemKey = e.itemKey ?: return "1"
        val perPack = tally.resolver.resolve(itemKey)?.unitsPerPack
        return when {
            perPack != null -> fmt(perPack)
            TaskTally.isPack(itemKey) -> "1 уп. (вложенность неизвестна)"
            else -> "1"
        }
    }

    /**
     * Inserts the binding and requests sync each time. The entity is returned so callers can keep
     * its id for undo.
     */
    private suspend fun bind(tid: String, lineNo: Int, key: String, source: String): TaskBindingEntity =
        TaskBindingEntity(
            id = UUID.randomUUID().toString(), taskId = tid, lineNo = lineNo,
            key = key, source = source, unitsPerPack = null,
            boundAt = System.currentTimeMillis(),
        ).also { tasks.insertBinding(it); requestSync() }

    // ---- плитки неизвестного кода ----

    /** Скрывает плитки по таймеру. */
    private var tilesJob: Job? = null

    /**
     * onScan calls hideTiles before any call to this function, which cancels an earlier timer.
     */
    private fun showTiles(key: String, display: String, lines: List<LineTally>) {
        if (lines.isEmpty()) return
        tiles = Tiles(key, display, lines)
        tilesJob = scope.launch {
            delay(TILES_MS)
            tiles = null
        }
    }

    private fun hideTiles() {
        tilesJob?.cancel()
        tiles = null
    }

    /**
     * Uses the tiles shown at tap time. The previous focus is pushed before focus moves. The line
     * name comes from the shared tally flow and is empty while that flow holds null.
     */
    fun chooseTile(lineNo: Int) = scope.launch {
        val tid = taskId ?: return@launch
        val t = tiles ?: return@launch
        hideTiles()
        val binding = bind(tid, lineNo, t.key, BindingSource.TILE)
        pendingUnknownKey = null
        push(UndoStep.Focused(lineNo, binding.id, focusLineNo, lastEvent, t.key))
        focusLineNo = lineNo
        feedback.ok()
        banner = TaskBanner(TaskBanner.Tone.OK, "Привязан к строке $lineNo",
            tally.value?.line(lineNo)?.line?.name.orEmpty())
    }

    fun dismissTiles() = hideTiles()

    // ---- привязка / кнопки ----

    fun focus(lineNo: Int) {
        // A manual focus change is not undoable, and it drops any pending unknown key.
        focusLineNo = lineNo
        pendingUnknownKey = null
    }

    fun unbind(bindingId: String) = scope.launch {
        // Voids by id only. This change is not on the undo stack.
        tasks.voidBinding(bindingId, System.currentTimeMillis())
        requestSync()
        toast("Ключ отвязан")
    }

    /** Число с цифровой клавы: номер строки или количество — по контексту. */
    suspend fun typedNumber(n: Int) {
        if (pendingUnknownKey != null) bindToLine(n) else setQuantity(n)
    }

    /**
     * Checks run in order: a pending key, an open task accepting scans, then an existing line
     * number. Any failure leaves the key pending, so the operator can type again.
     */
    suspend fun bindToLine(lineNo: Int) {
        val tid = taskId ?: return
        val key = pendingUnknownKey
        if (key == null) {
            feedback.error()
            banner = TaskBanner(TaskBanner.Tone.ERROR, "Нечего привязывать", "Номер строки вводят после неизвестного ШК")
            return
        }
        val task = tasks.task(tid)
        if (task == null || !TaskStatus.acceptsScans(task.status)) {
            feedback.error()
            banner = TaskBanner(TaskBanner.Tone.ERROR, "Задание закрыто в 1С", "Привязки не принимаются")
            return
        }
        val lines = tasks.linesOnce(tid)
        if (lines.none { it.lineNo == lineNo }) {
            feedback.error()
            banner = TaskBanner(TaskBanner.Tone.ERROR, "Строки $lineNo нет",
                "В задании строк: ${lines.size}. Наберите номер ещё раз")
            return
        }
        hideTiles()
        // Typed line numbers are stored with the same TILE source as tapped tiles.
        val binding = bind(tid, lineNo, key, BindingSource.TILE)
        push(UndoStep.Focused(lineNo, binding.id, focusLineNo, lastEvent, key))
        focusLineNo = lineNo
        pendingUnknownKey = null
        feedback.bound()
        // Asks for a quantity only when the last event is a barcode, since marking codes count one
        // each.
        banner = TaskBanner(
            TaskBanner.Tone.OK, "Привязан к строке $lineNo",
            lines.first { it.lineNo == lineNo }.name +
                if (lastEvent?.kind == ScanKind.BARCODE.code) ". Количество? Наберите и Enter" else "",
        )
    }

    /**
     * n replaces the stored quantity rather than adding to it. The old quantity goes into the undo
     * step.
     */
    suspend fun setQuantity(n: Int) {
        val ev = lastEvent ?: run {
            feedback.error()
            banner = TaskBanner(TaskBanner.Tone.ERROR, "Нет скана для количества", "Сначала отсканируйте товар")
            return
        }
        if (ev.kind != ScanKind.BARCODE.code) {
            feedback.error()
            banner = TaskBanner(TaskBanner.Tone.ERROR, "Количество — только для штрихкода",
                "Коды маркировки считаются поштучно")
            return
        }
        scans.setQuantity(ev.id, n)
        push(UndoStep.Quantity(ev, ev.quantity, focusLineNo, ev))
        // Keeps the local copy equal to the stored row, so a later setQuantity records the correct
        // previous quantity.
        lastEvent = ev.copy(quantity = n)
        requestSync()
        feedback.ok()
        banner = TaskBanner(TaskBanner.Tone.OK, "Количество: $n", ev.barcode ?: ev.gtin ?: "")
    }

    suspend fun undoLast() {
        hideTiles()
        pendingUnknownKey = null
        val step = undo.removeLastOrNull()
        canUndo = undo.isNotEmpty()
        if (step == null) {
            feedback.error()
            banner = TaskBanner(TaskBanner.Tone.ERROR, "Нечего отменять")
            return
        }
        val now = System.currentTimeMillis()
        val msg: String
        when (step) {
            is UndoStep.Scanned -> {
                // Voids the event and the binding made with it, using one timestamp.
                scans.markVoided(step.event.id, now)
                step.bindingId?.let { tasks.voidBinding(it, now) }
                msg = "Отменён скан" + (if (step.bindingId != null) " и привязка" else "")
            }
            is UndoStep.Focused -> {
                step.bindingId?.let { tasks.voidBinding(it, now) }
                msg = if (step.bindingId != null) "Отменена привязка к строке ${step.lineNo}"
                else "Фокус возвращён"
            }
            is UndoStep.Quantity -> {
                // Writes back the quantity saved when setQuantity ran.
                scans.setQuantity(step.event.id, step.prevQty)
                msg = "Количество возвращено: ${step.prevQty}"
            }
        }
        // Every step type restores the focus and last event it saved.
        focusLineNo = step.prevFocus
        // Отменённая привязка снова ждёт номера строки.
        pendingUnknownKey = if (step is UndoStep.Focused && step.bindingId != null) step.unknownKey else null
        lastEvent = step.prevLast
        requestSync()
        feedback.ok()
        banner = TaskBanner(
            TaskBanner.Tone.INFO, msg,
            when (step) {
                is UndoStep.Scanned -> step.event.barcode ?: step.event.gtin ?: step.event.sscc ?: ""
                else -> step.prevFocus?.let { tally.value?.line(it)?.line?.name }
                    ?.let { "Фокус: $it" }.orEmpty()
            },
        )
    }

    /** Отменить конкретный скан. */
    fun voidScan(eventId: String) = scope.launch {
        scans.markVoided(eventId, System.currentTimeMillis())
        // Clears lastEvent only when it is this event, so later quantity input cannot target a
        // voided scan. Not on the undo stack.
        if (lastEvent?.id == eventId) lastEvent = null
        requestSync()
        feedback.ok()
        banner = TaskBanner(TaskBanner.Tone.INFO, "Скан отменён")
    }

    /** Начать пересчёт заново: гасит сканы и привязки задания. */
    fun restart() = scope.launch {
        val tid = taskId ?: return@launch
        val now = System.currentTimeMillis()
        // Both DAO calls return counts, which are shown in the banner.
        val events = tasks.voidTaskEvents(tid, now)
        val bindings = tasks.voidTaskBindings(tid, now)
        // Undo history is dropped because its steps point at events and bindings that are now
        // voided.
        undo.clear()
        canUndo = false
        hideTiles()
        focusLineNo = null
        pendingUnknownKey = null
        lastEvent = null
        requestSync()
        feedback.ok()
        banner = TaskBanner(TaskBanner.Tone.INFO, "Пересчёт начат заново",
            "Отменено сканов: $events, привязок: $bindings")
    }

    // ---- конец пересчёта ----

    /** Закрыть свою сессию задания и отправить на сервер. */
    fun closeAndSend() = scope.launch {
        val tid = taskId ?: return@launch
        hideTiles()
        // Closes the open session only if one exists. sendNow runs in either case.
        tasks.openSession(tid)?.let { scans.closeSession(it.id, System.currentTimeMillis()) }
        lastEvent = null
        undo.clear()
        canUndo = false
        // The UI shows sending until it calls sendingShown.
        sending = true
        sendNow()
    }

    fun sendingShown() {
        sending = false
    }

    /** Завершить свой сбор по заданию. */
    fun finishMine() = scope.launch {
        // Unlike closeAndSend, this refuses when no session is open and only requests sync instead
        // of sending now.
        val tid = taskId ?: return@launch
        val session = tasks.openSession(tid)
        if (session == null) {
            toast("По заданию ещё нет сканов")
            return@launch
        }
        scans.closeSession(session.id, System.currentTimeMillis())
        lastEvent = null
        undo.clear()
        canUndo = false
        requestSync()
        toast("Мой сбор завершён. Задание закроет 1С")
    }

    /**
     * Holds the undo cap, the two timer lengths and fmt. fmt prints whole values below 1e12 as
     * longs; other values are formatted to three decimals in the default locale, then trailing
     * zeros and a trailing separator are trimmed. Example: 6.0 gives "6", 1.25 gives "1.250" and
     * then "1.25".
     */
    companion object {
        private const val MAX_UNDO = 50
        private const val REMOVE_IDLE_MS = 30_000L
        private const val TILES_MS = 10_000L

        /** Количество текстом: целое без дробной части, иначе до трёх знаков без хвостовых нулей. */
        fun fmt(q: Double): String =
            if (q == floor(q) && q < 1e12) q.toLong().toString()
            else String.format("%.3f", q).trimEnd('0').trimEnd(',', '.')
    }
}
