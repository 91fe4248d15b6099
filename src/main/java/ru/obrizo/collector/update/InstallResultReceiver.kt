package ru.obrizo.collector.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.obrizo.collector.CollectorApp

/** Receives the installer's status intent and hands it to the app's updater. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as CollectorApp).updater.onInstallResult(intent)
    }
}
