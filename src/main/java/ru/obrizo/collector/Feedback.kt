/*
 * Plays a tone, a vibration or both for each scan outcome, and each public signal uses a fixed
 * tone type and duration in milliseconds. soundEnabled mutes only the tones and never the
 * vibration.
 */
package ru.obrizo.collector

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Звук и вибрация. Звук берём через [ToneGenerator]; если его не удалось создать, звука нет.
 */
class Feedback(context: Context) {

    /**
     * Uses the notification stream at volume 90. Any throwable during construction leaves this
     * null, so beep then does nothing.
     */
    private val tone: ToneGenerator? = try {
        ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
    } catch (e: Throwable) {
        null
    }

    /**
     * The as? cast leaves this null when the service is absent or is not a Vibrator, and vibrate
     * then does nothing.
     */
    private val vibrator: Vibrator? = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    var soundEnabled: Boolean = true

    fun ok() { beep(ToneGenerator.TONE_PROP_BEEP, 120) }
    fun warn()  { beep(ToneGenerator.TONE_PROP_BEEP2, 300); vibrate(150) }
    fun unknown() { beep(ToneGenerator.TONE_PROP_NACK, 250) }
    fun bound() { ok(); vibrate(80) }
    fun done()  { beep(ToneGenerator.TONE_CDMA_CONFIRM, 700); vibrate(300) }
    fun error() { beep(ToneGenerator.TONE_SUP_ERROR, 500); vibrate(450) }

    fun release() {
        tone?.release()
    }

    private fun beep(type: Int, ms: Int) {
        // The flag is read on every call, so a change takes effect from the next signal.
        if (soundEnabled) tone?.startTone(type, ms)
    }

    private fun vibrate(ms: Long) {
        vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
