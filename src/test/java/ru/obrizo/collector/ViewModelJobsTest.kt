/*
 * Drives CollectorViewModel through the real MainActivity. Each test launches the app afresh with
 * launchApp, opens a collection, and feeds scans by direct calls, key events or broadcasts.
 * Because rows and results land asynchronously, it then polls the Room DAO and the view model's
 * state with waitFor. The helpers events, newCollection and scan wrap that polling; events reads
 * activeSession!!, so a collection must be open before it is called.
 */
package ru.obrizo.collector

import android.content.Intent
import android.view.KeyEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.ScanSource
import ru.obrizo.collector.scanner.ScanBroadcastReceiver
import ru.obrizo.collector.scanner.ScannerSettings

/** The jobs of the view model, reached as MainActivity creates and feeds it. */
@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    private lateinit var activity: MainActivity
    private lateinit var vm: CollectorViewModel

    /**
     * A marking code used by several tests: sent by the Urovo broadcast it yields ResultStatus.OK,
     * and scanned again it counts as a repeat.
     */
    private val km = "0104607000000014215ABCDEFGHIJKL\u001d91EE06\u001d92" + "A".repeat(44)

    /**
     * Gives each test a fresh activity and view model; launchApp first clears the factory's cached
     * Application so vm is tied to this test's app.
     */
    @Before fun start() {
        val (a, v) = launchApp()
        activity = a
        vm = v
    }

    /**
     * Reads the active session's rows straight from the DAO, blocking until the query returns;
     * throws if no collection is open.
     */
    private fun events(): List<ScanEventEntity> = runBlocking { vm.dao.eventsOnce(vm.activeSession!!.id) }

    /**
     * Returns only once the Collect screen shows, so the session exists before the caller scans or
     * reads events.
     */
    private fun newCollection(name: String = "") {
        vm.createSession(name)
        waitFor("collect screen") { vm.screen == Screen.Collect }
    }

    /**
     * Waits for the row count and for lastResult to be replaced by a new object, compared by
     * identity. The row and the result arrive separately, so after scan(km, 2) the title checked
     * is the repeat's, not the earlier broadcast's.
     */
    private fun scan(raw: String, count: Int) {
        val before = vm.lastResult
        vm.onScan(raw, ScanSource.MANUAL)
        waitFor("$count events, now ${events().size} ${vm.lastResult}") { events().size == count && vm.lastResult !== before }
    }

    @Test fun newCollectionIsNamedAndReopenedWhileOpen() {
        newCollection()
        val first = vm.activeSession!!
        // An empty name falls back to "Сбор", and after closeSession a name equal to it once
        // spaces are trimmed brings back the same session.
        assertEquals("Сбор", first.name)
        vm.closeSession()
        newCollection(" Сбор ")
        assertEquals(first.id, vm.activeSession!!.id)
    }

    @Test fun keyboardWedgeScanIsClassifiedAndStored() {
        newCollection()
        "4607000000014".forEach { c ->
            val code = KeyEvent.KEYCODE_0 + (c - '0')
            // KEYCODE_0 + digit works because the digit key codes are consecutive; each character
            // is sent as a down/up pair.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // Only the Enter key-down is sent; the test expects it to end the wedge input.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The row and the result are awaited separately because they arrive at different moments.
        waitFor("stored scan") { events().size == 1 }
        waitFor("result") { vm.lastResult != null }
        assertEquals(ResultStatus.BARCODE, vm.lastResult!!.status)
        assertEquals("keyboard", events().single().source)
    }

    @Test fun scannerBroadcastScanAndDuplicates() {
        newCollection("A")
        val urovo = ScannerSettings.UROVO
        // Sends the scanner's intent with the code and symbology extras; the stored row keeps
        // source "intent" and the symbology as sent.
        activity.sendBroadcast(Intent(urovo.intentAction).putExtra(urovo.stringExtra, km).putExtra(urovo.symbologyExtra, "DATAMATRIX"))
        waitFor("broadcast scan") { events().size == 1 && vm.lastResult != null }
        assertEquals(ResultStatus.OK, vm.lastResult!!.status)
        assertEquals("intent", events().single().source)
        assertEquals("DATAMATRIX", events().single().symbology)
        // The same code in the same session is still stored, making two rows, but its result is
        // titled as a repeat.
        scan(km, 2)
        assertEquals("Повтор: уже отсканирован", vm.lastResult!!.title)
        vm.closeSession()
        newCollection("B")
        // Session B starts at one row, yet the code is reported as held by another collection,
        // since A kept it.
        scan(km, 1)
        assertEquals("Повтор: есть в другом сборе", vm.lastResult!!.title)
    }

    @Test fun quantityCancelAndUndo() {
        newCollection()
        scan("4607000000014", 1)
        scan("4607000000021", 2)
        val (second, first) = events()
        vm.setQuantity(first.id, 5)
        waitFor("quantity") { events().first { it.id == first.id }.quantity == 5 }
        // A quantity of 0 is expected to be ignored: the later check still finds 5.
        vm.setQuantity(first.id, 0)
        vm.voidEvent(second.id)
        waitFor("void") { events().first { it.id == second.id }.voidedAt != null }
        assertEquals(5, events().first { it.id == first.id }.quantity)
        // Undo voids the remaining active row, so afterwards every row is voided.
        vm.undoLast()
        waitFor("undo") { vm.lastResult?.title == "Последний скан отменён" }
        assertTrue(events().all { it.voidedAt != null })
    }

    @Test fun finishedSessionRefusesScans() {
        newCollection()
        scan("4607000000014", 1)
        vm.finishSession()
        waitFor("closed") { vm.activeSession?.closedAt != null }
        // After finishSession the scan is refused by title and no row is added.
        vm.onScan("4607000000021", ScanSource.MANUAL)
        waitFor("refusal") { vm.lastResult?.title == "Сбор завершён" }
        assertEquals(1, events().size)
    }

    @Test fun exportWritesFilesAndOffersShareChooser() = runBlocking {
        newCollection("Экспорт")
        scan("4607000000014", 1)
        var shared: Intent? = null
        // Unconfined starts collecting at once on this thread, so the collector is waiting on
        // share before export emits.
        val job = launch(kotlinx.coroutines.Dispatchers.Unconfined) { shared = vm.share.first() }
        vm.export(vm.activeSession!!.id)
        waitFor("share intent") { shared != null }
        job.cancel()
        assertEquals(Intent.ACTION_CHOOSER, shared!!.action)
        // Files go to "exports" under the external files dir, or under filesDir when that is null.
        val files = java.io.File(activity.getExternalFilesDir(null) ?: activity.filesDir, "exports").listFiles()!!
        assertEquals(2, files.size)
    }

    @Test fun diagnosticsLogsScansAndKeys() {
        vm.navigate(Screen.Diagnostics)
        vm.onScan(km, ScanSource.MANUAL)
        waitFor("diagnostic") { vm.diagnostics.isNotEmpty() }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
        assertTrue(vm.keyLog.single().endsWith("(${KeyEvent.KEYCODE_F1})"))
        // Together with the first scan these make 26 diagnostics; the list is expected to be cut
        // to the newest 20.
        repeat(25) { vm.onScan("46070000000$it", ScanSource.MANUAL) }
        waitFor("20 kept") { vm.diagnostics.size == 20 }
    }

    @Test fun savedSettingsAreReloadedAndApplied() {
        val zebra = ScannerSettings.ZEBRA
        vm.saveSettings(
            vm.settings.copy(intentAction = zebra.intentAction, stringExtra = zebra.stringExtra, keyboardWedge = false),
        )
        waitFor("settings") { vm.settings.intentAction == zebra.intentAction }
        assertFalse(vm.settings.keyboardWedge)
        // The receiver follows the settings once the activity has seen them change.
        waitFor("receiver for the new action") {
            shadowOf(activity.application).registeredReceivers
                .filter { it.broadcastReceiver is ScanBroadcastReceiver }
                .map { it.intentFilter.getAction(0) } == listOf(zebra.intentAction)
        }
        newCollection()
        activity.sendBroadcast(Intent(ScannerSettings.UROVO.intentAction).putExtra(ScannerSettings.UROVO.stringExtra, km))
        activity.sendBroadcast(Intent(zebra.intentAction).putExtra(zebra.stringExtra, "4607000000014"))
        waitFor("zebra scan") { events().isNotEmpty() }
        // A condition that is already true idles the main looper once, giving a late Urovo scan
        // its chance to land before the single-row check.
        waitFor("idle") { true }
        assertEquals("4607000000014", events().single().raw)
    }

    @Test fun paddedBroadcastBytesAreCutToTheirLength() {
        val urovo = ScannerSettings.UROVO
        newCollection()
        // Thirteen digits followed by seven zero bytes; barcodelength 13 is expected to cut the
        // raw text back to the digits.
        val padded = "4607000000014".toByteArray() + ByteArray(7)
        activity.sendBroadcast(Intent(urovo.intentAction).putExtra(urovo.bytesExtra, padded).putExtra("barcodelength", 13))
        waitFor("scan") { events().isNotEmpty() }
        assertEquals("4607000000014", events().single().raw)
    }

    @Test fun pairingRefusedWithoutAddressOrCode() {
        // Each blank field is refused with its own toast, no pairing starts, and sync stays
        // unpaired.
        vm.pair(" ", "ABC")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Укажите адрес сервера", ShadowToast.getTextOfLatestToast())
        vm.pair("localhost:8765", " ")
        waitFor("code toast") { ShadowToast.getTextOfLatestToast() == "Введите код привязки" }
        assertFalse(vm.pairingInProgress)
        assertFalse(vm.sync.value.paired)
    }
}
