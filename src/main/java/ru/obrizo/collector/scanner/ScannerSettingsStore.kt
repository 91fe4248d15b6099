/*
 * Stores ScannerSettings in the private "scanner" SharedPreferences file, one key per field, and
 * rebuilds the object on load. Any key not yet saved falls back to the default of a fresh
 * ScannerSettings, so a first launch yields the Urovo preset with keyboard wedge and sound on.
 * save trims the four intent strings but writes gsPlaceholder as is, so whitespace in it is kept.
 */
package ru.obrizo.collector.scanner

import android.content.Context
import androidx.core.content.edit

class ScannerSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("scanner", Context.MODE_PRIVATE)

    fun load(): ScannerSettings {
        // Holds the defaults returned for absent keys; getString then never returns null, which
        // the !! below relies on.
        val d = ScannerSettings()
        return ScannerSettings(
            intentAction = prefs.getString("intentAction", d.intentAction)!!,
            stringExtra = prefs.getString("stringExtra", d.stringExtra)!!,
            bytesExtra = prefs.getString("bytesExtra", d.bytesExtra)!!,
            symbologyExtra = prefs.getString("symbologyExtra", d.symbologyExtra)!!,
            keyboardWedge = prefs.getBoolean("keyboardWedge", d.keyboardWedge),
            gsPlaceholder = prefs.getString("gsPlaceholder", d.gsPlaceholder)!!,
            sound = prefs.getBoolean("sound", d.sound),
            camera = prefs.getBoolean("camera", d.camera),
        )
    }

    fun save(s: ScannerSettings) {
        // The core-ktx edit block applies asynchronously by default, so save does not wait for the
        // disk write.
        prefs.edit {
            putString("intentAction", s.intentAction.trim())
            putString("stringExtra", s.stringExtra.trim())
            putString("bytesExtra", s.bytesExtra.trim())
            putString("symbologyExtra", s.symbologyExtra.trim())
            putBoolean("keyboardWedge", s.keyboardWedge)
            putString("gsPlaceholder", s.gsPlaceholder)
            putBoolean("sound", s.sound)
            putBoolean("camera", s.camera)
        }
    }
}
