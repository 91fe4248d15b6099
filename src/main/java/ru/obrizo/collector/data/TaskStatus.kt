package ru.obrizo.collector.data

// Task lifecycle statuses.
object TaskStatus {
    const val OPEN = "open"
    const val IN_PROGRESS = "in_progress"
    /**
     * COMPLETED, APPLIED and CANCELLED all refuse scans, per acceptsScans below.
     */
    const val COMPLETED = "completed"
    const val APPLIED = "applied"
    const val CANCELLED = "cancelled"

    // Scans/ЧЗ-picks are accepted only while the task is open or being worked.
    fun acceptsScans(status: String): Boolean =
        status == OPEN || status == IN_PROGRESS
}
