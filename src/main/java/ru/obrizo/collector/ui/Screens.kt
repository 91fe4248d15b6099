@file:OptIn(ExperimentalMaterial3Api::class)

package ru.obrizo.collector.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.obrizo.collector.CollectorViewModel
import ru.obrizo.collector.DiagnosticScan
import ru.obrizo.collector.ResultStatus
import ru.obrizo.collector.Screen
import ru.obrizo.collector.codeForScreen
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.ScanKind
import ru.obrizo.collector.data.ScanSource
import ru.obrizo.collector.data.SyncState
import ru.obrizo.collector.describe
import ru.obrizo.collector.reasonText
import ru.obrizo.collector.scanner.CameraScanPanel
import ru.obrizo.collector.scanner.ScannerSettings
import ru.obrizo.collector.visibleControls
import ru.obrizo.markingcode.Kind
import ru.obrizo.markingcode.Scan

/** Время в списках: день.месяц часы:минуты, в поясе устройства. */
internal val timeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault())

/** Корень интерфейса: тема, текущий экран из vm.screen, окно «Поделиться» и установщик обновления. */
@Composable
fun CollectorRoot(vm: CollectorViewModel) {
    ObrizoTheme {
        val context = LocalContext.current
        // Выгрузка сессии отдаёт intent окна «Поделиться».
        LaunchedEffect(vm) { vm.share.collect(StartActivityCollector(context)) }
        // Обновление отдаёт intent системного установщика.
        LaunchedEffect(vm.updater) { vm.updater.launch.collect(LaunchedIntentCollector(this, context)) }
        Surface(Modifier.fillMaxSize()) {
            // Loading a task from the server covers whichever screen asked for it.
            if (vm.tasks.loading) TaskLoadingScreen()
            else when (vm.screen) {
                Screen.Sessions -> SessionsScreen(vm)
                Screen.Collect -> CollectScreen(vm)
                Screen.Diagnostics -> DiagnosticsScreen(vm)
                Screen.Settings -> SettingsScreen(vm)
                Screen.Task -> TaskScreen(vm)
            }
        }
    }
}

/**
 * Однострочное поле ввода. Фокус сообщается модели (vm.textInputFocused), чтобы перехват клавиш
 * сканера не забирал набираемый текст; при уходе поля с экрана фокус снимается.
 */
@Composable
internal fun InputField(
    vm: CollectorViewModel,
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    onDone: (() -> Unit)? = null,
) {
    DisposableEffect(Unit) { onDispose { vm.textInputFocused = false } }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().onFocusChanged { vm.textInputFocused = it.isFocused },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
    )
}

/** Кнопка камеры в шапке: значок показывает, включена ли камера. */
@Composable
internal fun CameraToggleButton(on: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            if (on) Icons.Filled.NoPhotography else Icons.Filled.PhotoCamera,
            contentDescription = if (on) "Выключить камеру" else "Включить камеру",
        )
    }
}

internal fun flashKind(status: ResultStatus): FlashKind = when (status) {
    ResultStatus.OK -> FlashKind.OK
    ResultStatus.BARCODE -> FlashKind.BARCODE
    ResultStatus.DUPLICATE -> FlashKind.ATTENTION
    ResultStatus.ERROR -> FlashKind.ERROR
}

// ---- Сессии ----

@Composable
private fun SessionsScreen(vm: CollectorViewModel) {
    val sessions by vm.sessions.collectAsStateWithLifecycle()
    val syncState = vm.sync.collectAsStateWithLifecycle()
    val pending by vm.pendingCount.collectAsStateWithLifecycle()
    var menu by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    val create = { vm.createSession(name); name = "" }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ScreenLabels.logo,
                actions = {
                    IconButton(onClick = { menu = true }, content = ScreenLabels.moreIcon)
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = ScreenLabels.diagnosticsTitle, onClick = { menu = false; vm.navigate(Screen.Diagnostics) })
                        DropdownMenuItem(text = ScreenLabels.settingsTitle, onClick = { menu = false; vm.navigate(Screen.Settings) })
                    }
                },
            )
        },
    ) { padding ->
        val sessionContent = SessionItemContent(sessions, vm, syncState)
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            item { UpdateBanner(vm.updater) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InputField(vm, name, { name = it }, "Название сбора", Modifier.weight(1f), onDone = create)
                    Button(onClick = create, modifier = Modifier.padding(start = 8.dp), content = ScreenLabels.newSessionText)
                }
            }
            item { SyncRow(syncState.value.paired, syncState.value.authFailed, pending, remember(vm) { SessionsSyncAction(vm) }) }
            item { TaskListSection(vm) }
            items(
                count = sessions.size,
                key = KeyAtIndex({ it.session.id }, sessions),
                contentType = ContentTypeAtIndex(NullContentType, sessions),
            ) { index -> sessionContent(this, index) }
        }
    }
}

/** Состояние отправки на сервер и кнопка «Отправить». */
@Composable
private fun SyncRow(paired: Boolean, authFailed: Boolean, pending: Int, sync: () -> Unit) {
    val text = when {
        authFailed -> "Сервер отказал: привяжите ТСД заново в Настройках"
        !paired -> "ТСД не привязан к серверу" + if (pending > 0) " · не отправлено: $pending" else ""
        pending > 0 -> "Не отправлено: $pending"
        else -> "Всё отправлено"
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = Brand.colors.inkMuted)
        if (paired) TextButton(onClick = sync, content = ScreenLabels.syncText)
    }
}

// ---- Сбор ----

@Composable
private fun CollectScreen(vm: CollectorViewModel) {
    val session = vm.activeSession ?: return
    val events by vm.events.collectAsStateWithLifecycle()
    val selected = remember { mutableStateOf<ScanEventEntity?>(null) }
    var confirmFinish by remember { mutableStateOf(false) }
    var manual by remember { mutableStateOf("") }
    val close = remember(vm) { CollectCloseSessionAction(vm) }
    val submit = {
        if (manual.isNotBlank()) vm.onScan(manual, ScanSource.MANUAL)
        manual = ""
    }
    BackHandler(onBack = close)
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(session.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = { IconButton(onClick = close, content = ScreenLabels.backIcon) },
                    actions = { CameraToggleButton(vm.settings.camera, remember(vm) { CollectToggleCameraAction(vm) }) },
                )
            },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 12.dp)) {
                if (vm.settings.camera) {
                    CameraScanPanel(
                        onScan = { raw, symbology -> vm.onScan(raw, ScanSource.CAMERA, symbology) },
                        onClose = remember(vm) { CollectPanelToggleCameraAction(vm) },
                    )
                }
                val r = vm.lastResult
                val (bg, fg) = toneColors(r?.status?.let(::flashKind))
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp).background(bg, MaterialTheme.shapes.medium).padding(12.dp)) {
                    Text(r?.title ?: "Отсканируйте код", color = fg, style = MaterialTheme.typography.titleMedium)
                    if (!r?.details.isNullOrEmpty()) Text(r!!.details, color = fg, style = CodeStyle)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InputField(vm, manual, { manual = it }, "Код вручную", Modifier.weight(1f), onDone = submit)
                    Button(onClick = submit, modifier = Modifier.padding(start = 8.dp), content = ScreenLabels.enterText)
                }
                InputField(vm, vm.location, { vm.location = it }, "Место хранения")
                Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { confirmFinish = true }, content = ScreenLabels.finishText)
                    OutlinedButton(onClick = { vm.export(session.id) }, content = ScreenLabels.exportText)
                    OutlinedButton(onClick = { vm.undoLast() }, content = ScreenLabels.undoText)
                }
                val eventContent = CollectItemsContent(events, selected)
                LazyColumn(Modifier.weight(1f)) {
                    items(
                        count = events.size,
                        key = CollectItemsKeyAccess({ (it as ScanEventEntity).id }, events),
                        contentType = CollectItemsContentTypeAccess(CollectItemsNullContentType, events),
                    ) { index -> eventContent(this, index) }
                }
            }
        }
        ScanFlashOverlay(vm.lastResult?.let { Flash(flashKind(it.status), it.title, it.id) })
    }
    if (confirmFinish) {
        AlertDialog(
            onDismissRequest = { confirmFinish = false },
            title = ScreenLabels.finishConfirmTitle,
            confirmButton = {
                TextButton(onClick = { confirmFinish = false; vm.finishSession() }, content = ScreenLabels.finishConfirmText)
            },
            dismissButton = { TextButton(onClick = { confirmFinish = false }, content = ScreenLabels.cancelText) },
        )
    }
    selected.value?.let { e -> EventDialog(vm, e) { selected.value = null } }
}

/** Строка ленты сканов: описание, время и состояние; отменённый скан зачёркнут. */
@Composable
fun EventRow(event: ScanEventEntity, onClick: () -> Unit) {
    val b = Brand.colors
    val color = when {
        event.voidedAt != null -> b.inkSubtle
        event.kind == ScanKind.INVALID.code -> b.dangerText
        event.duplicate -> b.warningText
        event.kind == ScanKind.BARCODE.code -> b.infoText
        else -> b.ink
    }
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)) {
        Text(
            describe(event),
            color = color,
            style = CodeStyle,
            textDecoration = if (event.voidedAt != null) TextDecoration.LineThrough else null,
        )
        val state = buildString {
            append(timeFmt.format(Instant.ofEpochMilli(event.scannedAt)))
            if (event.duplicate) append(" · повтор")
            if (event.voidedAt != null) append(" · отменён")
            if (!event.location.isNullOrEmpty()) append(" · ${event.location}")
            if (event.syncState == SyncState.REJECTED) append(" · отклонён: ${event.syncError.orEmpty()}")
            event.warningMessage?.let { append(" · $it") }
        }
        Text(state, style = MaterialTheme.typography.bodySmall, color = b.inkMuted)
    }
}

/** Окно скана: количество штрихкода, отмена скана. */
@Composable
private fun EventDialog(vm: CollectorViewModel, e: ScanEventEntity, onClose: () -> Unit) {
    var qty by remember(e.id) { mutableStateOf(e.quantity.toString()) }
    val barcode = e.kind == ScanKind.BARCODE.code
    AlertDialog(
        onDismissRequest = onClose,
        title = ScreenLabels.scanTitle,
        text = {
            Column {
                Text(describe(e), style = CodeStyle)
                if (barcode) {
                    DisposableEffect(Unit) { onDispose { vm.textInputFocused = false } }
                    OutlinedTextField(
                        value = qty,
                        onValueChange = { qty = it.filter(Char::isDigit) },
                        modifier = Modifier.padding(top = 8.dp).onFocusChanged { vm.textInputFocused = it.isFocused },
                        label = ScreenLabels.quantityLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                if (e.voidedAt == null) {
                    OutlinedButton(
                        onClick = { vm.voidEvent(e.id); onClose() },
                        modifier = Modifier.padding(top = 8.dp),
                        content = ScreenLabels.voidScanText,
                    )
                }
            }
        },
        confirmButton = {
            if (barcode) {
                TextButton(
                    onClick = {
                        qty.toIntOrNull()?.takeIf { it > 0 }?.let { vm.setQuantity(e.id, it) }
                        onClose()
                    },
                    content = ScreenLabels.saveText,
                )
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = ScreenLabels.closeText) },
    )
}

// ---- Проверка сканера ----

@Composable
private fun DiagnosticsScreen(vm: CollectorViewModel) {
    val back = { vm.navigate(Screen.Sessions) }
    BackHandler(onBack = back)
    val scans = vm.diagnostics
    val keys = vm.keyLog
    Scaffold(
        topBar = {
            TopAppBar(
                title = ScreenLabels.diagnosticsTitle,
                navigationIcon = { IconButton(onClick = back, content = ScreenLabels.backIcon) },
                actions = { CameraToggleButton(vm.settings.camera, remember(vm) { DiagnosticsToggleCameraAction(vm) }) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 12.dp)) {
            if (vm.settings.camera) {
                CameraScanPanel(
                    onScan = { raw, symbology -> vm.onScan(raw, ScanSource.CAMERA, symbology) },
                    onClose = remember(vm) { DiagnosticsPanelToggleCameraAction(vm) },
                )
            }
            val scanContent = DiagnosticsItemsContent(scans)
            LazyColumn(Modifier.weight(1f)) {
                item { Text("Сканы: ${scans.size}", fontWeight = FontWeight.SemiBold) }
                items(
                    count = scans.size,
                    contentType = DiagnosticsItemsContentTypeAccess(DiagnosticsItemsNullContentType, scans),
                ) { index -> scanContent(this, index) }
                item {
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    Text("Клавиши: ${keys.size}", fontWeight = FontWeight.SemiBold)
                    keys.forEach { Text(it, style = CodeStyle) }
                }
            }
        }
    }
}

/** Строка проверки сканера: источник, сырой ввод с видимыми управляющими символами и разбор. */
@Composable
fun DiagnosticRow(d: DiagnosticScan) {
    val b = Brand.colors
    val (parsed, color) = when (val s = d.scan) {
        null -> "Пустой скан" to b.dangerText
        is Scan.Marking ->
            (if (s.code.kind == Kind.UNIT) "КМ: " else "Короб (SSCC): ") + codeForScreen(s.code, showGs = true) +
                (if (s.code.reconstructed) "\nGS восстановлен" else "") to b.verifiedText
        is Scan.Barcode -> "Штрихкод: ${s.normalized}" + (s.gtin14?.let { " · GTIN $it" } ?: "") to b.infoText
        is Scan.Invalid -> reasonText(s.reason) + "\n" + s.message to b.dangerText
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(
            d.source.code + (d.symbology?.let { " · $it" } ?: ""),
            style = MaterialTheme.typography.bodySmall,
            color = b.inkMuted,
        )
        Text(visibleControls(d.raw), style = CodeStyle)
        Text(parsed, color = color)
    }
}

// ---- Настройки ----

@Composable
private fun SettingsScreen(vm: CollectorViewModel) {
    val back = { vm.navigate(Screen.Sessions) }
    BackHandler(onBack = back)
    var s by remember { mutableStateOf(vm.settings) }
    val sync by vm.sync.collectAsStateWithLifecycle()
    var url by remember { mutableStateOf(sync.serverUrl) }
    var code by remember { mutableStateOf("") }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ScreenLabels.settingsTitle,
                navigationIcon = { IconButton(onClick = back, content = ScreenLabels.backIcon) },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ScannerSettings.PRESETS.forEach { p ->
                    OutlinedButton(onClick = {
                        s = s.copy(
                            intentAction = p.intentAction, stringExtra = p.stringExtra,
                            bytesExtra = p.bytesExtra, symbologyExtra = p.symbologyExtra,
                        )
                    }) { Text(p.name) }
                }
            }
            InputField(vm, s.intentAction, { s = s.copy(intentAction = it) }, "Intent action")
            InputField(vm, s.stringExtra, { s = s.copy(stringExtra = it) }, "Extra: строка")
            InputField(vm, s.bytesExtra, { s = s.copy(bytesExtra = it) }, "Extra: байты")
            InputField(vm, s.symbologyExtra, { s = s.copy(symbologyExtra = it) }, "Extra: тип кода")
            SwitchRow("Сканер как клавиатура", s.keyboardWedge) { s = s.copy(keyboardWedge = it) }
            InputField(vm, s.gsPlaceholder, { s = s.copy(gsPlaceholder = it) }, "Символ вместо GS")
            SwitchRow("Звук", s.sound) { s = s.copy(sound = it) }
            SwitchRow("Камера", s.camera) { s = s.copy(camera = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = back, content = ScreenLabels.settingsCancelText)
                Button(onClick = { vm.saveSettings(s) }, content = ScreenLabels.settingsSaveText)
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text("Сервер", fontWeight = FontWeight.SemiBold)
            val status = when {
                sync.paired -> "Привязан: ${sync.serverUrl}" +
                    (sync.lastSyncAt?.let { " · отправлено ${timeFmt.format(Instant.ofEpochMilli(it))}" } ?: "")
                sync.authFailed -> "Сервер отказал ТСД: привяжите заново"
                else -> "Не привязан"
            }
            Text(status, style = MaterialTheme.typography.bodySmall)
            sync.lastError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Brand.colors.dangerText) }
            if (sync.paired) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = vm::syncNow, content = ScreenLabels.syncNowText)
                    OutlinedButton(onClick = vm::unpair, content = ScreenLabels.unpairText)
                }
            } else {
                InputField(vm, url, { url = it }, "Адрес сервера", keyboardType = KeyboardType.Uri)
                InputField(vm, code, { code = it }, "Код привязки")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = { vm.pair(url, code) }, enabled = !vm.pairingInProgress, content = ScreenLabels.pairText)
                    if (vm.pairingInProgress) CircularProgressIndicator(Modifier.padding(start = 8.dp).size(24.dp))
                }
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            UpdateSection(vm.updater)
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
