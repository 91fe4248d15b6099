package ru.obrizo.collector.task

import kotlinx.coroutines.flow.FlowCollector

/**
 * Прогресс/«вы закончили»/предупреждение. Сбрасывается при смене задания.
 */
internal class TaskTallyCollector(private val c: TaskController) : FlowCollector<TaskTally?> {
        override suspend fun emit(value: TaskTally?) {
            val t = value
            val taskId = c.taskId
            if (t == null || taskId == null) return
            // Baseline при смене/первой загрузке — ничего не подаём.
            if (c.watchedTask != taskId) {
                c.watchedTask = taskId
                c.wasDone = t.allDone
                c.warnCount = t.warnings.size
                return
            }
            // Fires only on the edge to all-done and only for shipments; wasDone updates
            // regardless, so a later false-to-true change fires again.
            if (t.shipment && t.allDone && !c.wasDone) {
                c.feedback.done()
                c.completeShown = true
            }
            c.wasDone = t.allDone
            val warns = t.warnings
            // Warns only when the count grows; a drop just lowers the baseline. The banner shows
            // the first warning, not the newest.
            if (warns.size > c.warnCount) {
                c.feedback.warn()
                val w = warns.first()
                c.banner = TaskBanner(
                    TaskBanner.Tone.REPEAT,
                    "⚠ Предупреждения: ${warns.size}",
                    w.warningMessage ?: "",
                )
            }
            c.warnCount = warns.size
        }
    }
