/*
 * Writes a session's events and summary as CSV files and builds a share intent for them. write
 * names both files from the session's creation minute in Moscow time plus a slug of its name. It
 * stores them in the app's external files dir, or the internal one when that is null, and then
 * asks the media scanner to index them. shareIntent turns those files into content URIs through a
 * FileProvider, so the files must lie in paths that provider exposes.
 */
package ru.obrizo.collector.export

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.SessionEntity

object ExportFiles {
    private val stamp: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")
        .withZone(ZoneId.of("Europe/Moscow"))

    // Writes events.csv + summary.csv to <ext>/exports/ and returns the files.
    fun write(context: Context, session: SessionEntity, events: List<ScanEventEntity>): List<File> {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "exports").apply { mkdirs() }
        val base = "scan-${stamp.format(Instant.ofEpochMilli(session.createdAt))}-${slug(session.name)}"
        val eventsFile = File(dir, "$base-events.csv").apply {
            writeText(CsvExport.events(session.name, events))
        }
        val summaryFile = File(dir, "$base-summary.csv").apply {
            writeText(CsvExport.summary(events))
        }
        val files = listOf(eventsFile, summaryFile)
        // Let the media scanner index the new files.
        MediaScannerConnection.scanFile(
            context, files.map { it.absolutePath }.toTypedArray(), null, null,
        )
        return files
    }

    // Share via FileProvider.
    fun shareIntent(context: Context, files: List<File>): Intent {
        val uris = files.map {
            FileProvider.getUriForFile(context, "${context.packageName}.files", it)
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "text/csv"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(intent, "Выгрузить коды")
    }

    /**
     * Each run of characters that are neither letters nor digits becomes one underscore. For
     * example, " Склад #1 " becomes Склад_1, and a name with no letters or digits falls back to
     * session.
     */
    private fun slug(s: String): String =
        s.trim().replace(Regex("[^\\p{L}\\p{N}]+"), "_").trim('_').take(40).ifEmpty { "session" }
}
