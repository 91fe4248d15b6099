/*
 * Room result row for the task board: the embedded task plus its open session id and per-task
 * counters.
 */
package ru.obrizo.collector.data

import androidx.room.Embedded

// строка табло
data class TaskListItem(
    @Embedded val task: TaskEntity,
    val openSessionId: String?,
    val pendingScans: Int = 0,
    val pendingSessions: Int = 0,
    val rejected: Int = 0,
    val myScans: Int = 0,
) {
    /**
     * Built anew on each read from pendingScans, pendingSessions and rejected, in that order;
     * myScans is not passed.
     */
    val pending get() = TaskPending(pendingScans, pendingSessions, rejected)
}
