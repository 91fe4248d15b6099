package ru.obrizo.collector.scanner

import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent

/**
 * Assembles scans arriving as keyboard input.
 *
 * Single key presses are buffered until Enter; ACTION_MULTIPLE events deliver a whole
 * string at once and are flushed when it ends with a line break.
 */
class KeyboardWedge(
    private val onScan: (String) -> Unit,
) {

    private val buffer = StringBuilder()
    private var lastKeyAt = 0L
    private var swallowEnterUp = false

    /** Longest pause between keystrokes before the buffered input is discarded. */
    var staleMs: Long = SCANNER_STALE_MS

    /**
     * Offer every key event from the Activity. Returns true when the event was consumed
     * and must NOT reach the focused field — otherwise the scan text lands in the input.
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        // ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a whole string of characters.
        if (event.action == KeyEvent.ACTION_MULTIPLE && event.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // Without characters the event is not consumed.
            val characters = event.characters ?: return false
            append(characters)
            // The line break stays in the text handed to onScan. Without one, the text waits in
            // the buffer for Enter.
            if (characters.endsWith('\n') || characters.endsWith('\r')) flush()
            return true
        }

        val isSubmit = event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

        if (isSubmit) {
            return when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Input older than staleMs is discarded here too, as append does.
                    if (SystemClock.uptimeMillis() - lastKeyAt > staleMs) buffer.clear()
                    // Enter ending a buffered scan is consumed together with its key-up.
                    if (buffer.isNotEmpty()) {
                        flush()
                        // The matching key-up must be consumed too, or the field sees a lone Enter
                        // release.
                        swallowEnterUp = true
                        true
                    } else {
                        false // a real Enter with nothing scanned is the user's
                    }
                }
                KeyEvent.ACTION_UP -> {
                    // The flag is cleared whatever the result, so only one key-up is swallowed per
                    // scan.
                    val fromScanner = swallowEnterUp
                    swallowEnterUp = false
                    fromScanner
                }
                else -> false
            }
        }

        // With an empty buffer, Backspace goes to the field. The key-up is consumed as well.
        if (event.keyCode == KeyEvent.KEYCODE_DEL && buffer.isNotEmpty()) {
            // Backspace edits the pending buffer without touching lastKeyAt.
            if (event.action == KeyEvent.ACTION_DOWN) {
                buffer.setLength(buffer.length - 1)
            }
            return true
        }

        // Keys with no printable character, such as arrows, reach the field.
        val character = charOf(event) ?: return false
        if (event.action == KeyEvent.ACTION_DOWN) {
            append(character.toString())
        }
        // The key-up of a buffered character is consumed so the field gets neither half.
        return true
    }

    /**
     * Translates a key event into a printable character.
     *
     * Ctrl+H yields the group separator (0x1D), which is also kept when it comes as the
     * event's Unicode character; other control characters and dead keys yield null.
     */
    private fun charOf(event: KeyEvent): Char? {
        if (event.isCtrlPressed && event.keyCode == KeyEvent.KEYCODE_H) return GROUP_SEPARATOR
        val unicode = event.getUnicodeChar(event.metaState)
        // COMBINING_ACCENT marks a dead key waiting for the next key.
        if (unicode == 0 || unicode and KeyCharacterMap.COMBINING_ACCENT != 0) return null
        val char = unicode.toChar()
        // Keep the group separator even though it reads as a control character.
        return if (char != GROUP_SEPARATOR && Character.isISOControl(char)) null else char
    }

    private fun append(value: String) {
        val now = SystemClock.uptimeMillis()
        // Example: staleMs 1500, last key at 1000, next at 2600. The 1600 ms gap clears the buffer
        // first, so only the new input remains.
        if (now - lastKeyAt > staleMs) buffer.clear()
        lastKeyAt = now
        buffer.append(value)
    }

    private fun flush() {
        val result = buffer.toString()
        buffer.clear()
        // Input of only whitespace or line breaks is dropped without a callback.
        if (result.isNotBlank()) onScan(result)
    }

    companion object {
        /** Default pause after which buffered keystrokes are discarded. */
        const val SCANNER_STALE_MS = 1_500L

        /** Wide enough to rebuild a code typed by hand at normal speed. */
        const val HUMAN_STALE_MS = 10_000L
    }
}

private const val GROUP_SEPARATOR = '\u001D'
