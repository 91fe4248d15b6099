package ru.obrizo.collector.scanner

import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Stops the camera loop from re-reporting the same barcode every frame.
 *
 *  * [stableMs] / [minFrames] — "hold steady": a code only counts after it has been read
 *    in at least [minFrames] frames spanning at least [stableMs].
 *  * [goneMs] — re-arming: once a code has been absent for longer than this, scanning it
 *    again is allowed instead of being blocked.
 *  * [gapMs] — a candidate whose frames are further apart than this starts counting again.
 */
class CameraDebouncer(
    private val stableMs: Long = 350,
    private val minFrames: Int = 3,
    private val gapMs: Long = 250,
    private val goneMs: Long = 1_000,
    private val maxRemembered: Int = 64,
) {

    /**
     * A candidate is the code currently being counted toward "hold steady"; only one is tracked at
     * a time.
     */
    private var candidate: String? = null
    private var candidateSince = 0L
    private var candidateFrames = 0
    private var candidateLastAt = 0L

    // code -> last time it was seen; insertion order is LRU.
    private val lastSeen = LinkedHashMap<String, Long>()
    // code -> time it was last reported; used to block re-reports while it stays in shot.
    private val emitted = HashMap<String, Long>()

    /**
     * Feed one frame. Returns true when a code has settled and is worth reporting.
     */
    fun onFrame(value: String?, now: Long): Boolean {
        if (value == null) {
            // Empty frames never touch lastSeen. A short dropout keeps the candidate, and it is
            // dropped only once the gap since its last read exceeds gapMs.
            if (candidate != null && now - candidateLastAt > gapMs) candidate = null
            return false
        }

        // Re-arm a code that has really left the frame rather than been covered briefly.
        val previousSeen = lastSeen.remove(value)
        // Remove-then-put moves the code to the end, so the first key is always the least recently
        // seen.
        lastSeen[value] = now
        if (lastSeen.size > maxRemembered) lastSeen.remove(lastSeen.keys.first())

        // A code dropped from lastSeen counts as gone, so it can be reported again.
        val gone = previousSeen == null || now - previousSeen > goneMs
        // Still in shot and already reported: blocked, and the candidate is left as it is.
        if (value in emitted && !gone) return false
        if (gone) emitted.remove(value)

        // Example with defaults: reads at 0, 150, 300 reach 3 frames, but 300 < 350. The read at
        // 400 reports. A 260 ms pause restarts the count.
        if (value != candidate || now - candidateLastAt > gapMs) {
            candidate = value
            candidateSince = now
            candidateFrames = 0
        }
        candidateLastAt = now
        candidateFrames++

        if (candidateFrames < minFrames || now - candidateSince < stableMs) return false

        emitted[value] = now
        // Keeps emitted at no more than maxRemembered entries.
        if (emitted.size > maxRemembered) emitted.keys.firstOrNull()?.let { emitted.remove(it) }
        // The next read of another code starts a fresh count.
        candidate = null
        return true
    }
}
