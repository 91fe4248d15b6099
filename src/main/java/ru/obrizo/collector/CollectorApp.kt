/*
 * Holds the process-wide database, scanner settings, sync store and updater, each built lazily on
 * first use. At startup it asks the updater to check for an update, and re-arms background sync
 * only when the stored sync state is paired.
 */
package ru.obrizo.collector

import android.app.Application
import ru.obrizo.collector.data.AppDatabase
import ru.obrizo.collector.scanner.ScannerSettingsStore
import ru.obrizo.collector.sync.SyncStore
import ru.obrizo.collector.sync.SyncWorker
import ru.obrizo.collector.update.AppUpdater

class CollectorApp : Application() {
    /**
     * Kotlin's lazy delegate creates each object once per application instance, on first access,
     * and reuses it after that.
     */
    val db: AppDatabase by lazy { AppDatabase.build(this) }
    val settingsStore: ScannerSettingsStore by lazy { ScannerSettingsStore(this) }
    val syncStore: SyncStore by lazy { SyncStore(this) }
    val updater: AppUpdater by lazy { AppUpdater(this, "https://api.vendor.example/download/collector.json") }

    override fun onCreate() {
        super.onCreate()
        updater.checkIfDue()
        // Ре-регистрируем фоновую синхронизацию при старте процесса,
        // но только если приложение было запарено.
        if (syncStore.state.value.paired) {
            // This schedules the recurring sync; the next call also requests a sync run right
            // away.
            SyncWorker.schedulePeriodic(this)
            SyncWorker.request(this)
        }
    }
}
