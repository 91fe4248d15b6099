package ru.obrizo.collector.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives scan broadcasts and reads the data and symbology from the extras named
 * in [settings]; the extra names are read from [settings] on every broadcast.
 */
internal class ScanBroadcastReceiver(
    private val settings: ScannerSettings,
    private val onScan: (data: String, symbology: String?) -> Unit,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The byte extra takes precedence over the string extra.
        val text = readBytes(intent) ?: settings.stringExtra.takeIf { it.isNotBlank() }?.let {
            intent.getStringExtra(it)
        }
        // Broadcasts with no data, or an empty string, are ignored.
        if (text.isNullOrEmpty()) return

        onScan(text, readSymbology(intent))
    }

    private fun readBytes(intent: Intent): String? {
        if (settings.bytesExtra.isBlank()) return null
        val bytes = intent.getByteArrayExtra(settings.bytesExtra) ?: return null
        if (bytes.isEmpty()) return null

        // Use the first length extra that fits the array; otherwise take the whole array.
        val lengths = LENGTH_EXTRAS.map { intent.getIntExtra(it, -1) }
        // Absent extras read as -1 and a zero falls outside 1..size, so neither is used. Example:
        // 20 bytes with "length" = 13 gives the first 13.
        val length = lengths.firstOrNull { it in 1..bytes.size } ?: bytes.size

        // ISO-8859-1 maps every byte to exactly one char, so no byte is rejected or merged.
        return String(bytes, 0, length, Charsets.ISO_8859_1)
    }

    private fun readSymbology(intent: Intent): String? {
        val name = settings.symbologyExtra.takeIf { it.isNotBlank() } ?: return null
        // Accepts a symbology sent as any type, such as an int or a string.
        return intent.extras?.get(name)?.toString()
    }

    private companion object {
        /**
         * Checked in this order. Keys must match the sender's extras exactly as spelled.
         */
        val LENGTH_EXTRAS = listOf("barcodelength", "length")
    }
}
