/*
 * Counts still-pending scans, sessions and rejects; allSent ignores the rejected count.
 */
package ru.obrizo.collector.data

data class TaskPending(val scans: Int, val sessions: Int, val rejected: Int) {
    val allSent get() = scans == 0 && sessions == 0
}
