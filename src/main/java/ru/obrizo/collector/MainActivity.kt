package ru.obrizo.collector

import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.obrizo.collector.data.ScanSource
import ru.obrizo.collector.scanner.KeyboardWedge
import ru.obrizo.collector.scanner.ScanBroadcastReceiver
import ru.obrizo.collector.ui.CollectorRoot

class MainActivity : ComponentActivity() {

    private val vm: CollectorViewModel by viewModels()
    /**
     * The lambda reads vm only when a scan completes, so the lazy viewModels() delegate is not
     * touched while the activity is being constructed.
     */
    private val wedge = KeyboardWedge { raw -> vm.onKeyboardInput(raw) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CollectorRoot(vm) }

        // Пока активность в RESUMED, следим за изменениями настроек сканера.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // collectLatest cancels an unfinished receiveIntentScans when settings change again;
                // collection stops outside RESUMED and restarts with the current value.
                snapshotFlow { vm.settings }.collectLatest { receiveIntentScans(this@MainActivity) }
            }
        }
    }

    /**
     * While collecting, a receiver for the current settings' intent action hands its scans to the
     * view model; it is unregistered when the collection is cancelled.
     */
    private suspend fun receiveIntentScans(activity: ComponentActivity) {
        val settings = vm.settings
        if (settings.intentAction.isBlank()) return
        val receiver = ScanBroadcastReceiver(settings) { data, symbology -> vm.onScan(data, ScanSource.INTENT, symbology) }
        ContextCompat.registerReceiver(activity, receiver, IntentFilter(settings.intentAction), ContextCompat.RECEIVER_EXPORTED)
        try {
            awaitCancellation()
        } finally {
            activity.unregisterReceiver(receiver)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // На экране задачи ждём продолжения скана дольше.
        wedge.staleMs = if (vm.screen == Screen.Task) KeyboardWedge.HUMAN_STALE_MS else KeyboardWedge.SCANNER_STALE_MS
        // Диагностика видит все физические клавиши.
        if (vm.screen == Screen.Diagnostics) vm.onDiagnosticKey(event)
        // Пока включён захват клавиатуры, wedge собирает ввод сканера.
        if (vm.keyboardCaptureActive && wedge.onKeyEvent(event)) return true
        // Задача: Backspace (KEYCODE_DEL) = «отменить последнюю позицию», если фокус не в поле ввода.
        if (vm.screen == Screen.Task && !vm.textInputFocused) {
            if (event.keyCode == KeyEvent.KEYCODE_DEL) {
                // Only the first ACTION_DOWN undoes, so holding the key or releasing it never
                // undoes a second time.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) vm.undoTask()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
