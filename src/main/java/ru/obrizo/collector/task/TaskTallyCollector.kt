/*
 * Turns tally updates into feedback: a done signal when a shipment becomes fully done, and a
 * warning signal with a banner when the warning count grows. The baseline lives on the controller,
 * so the first tally for a task only records state.
 */
package ru.obrizo.collector.task

import kotlinx.coroutines.flow.FlowCollector

/**
 * Прогресс/«вы закончили»/предупреждение. Сбрасывается при смене задания.
 */
internal class TaskTallyCollector(private val controller: TaskController) : FlowCollector<TaskTally?> {
        override suspend fun emit(value: TaskTally?) {
            val taskId = controller.taskId
            if (value == null || taskId == null) return
            // Baseline при смене/первой загрузке — ничего не подаём.
            if (controller.watchedTask != taskId) {
                controller.watchedTask = taskId
                controller.wasDone = value.allDone
                controller.warnCount = value.warnings.size
                return
            }
            // Fires only when wasDone goes from false to true, so a repeated tally with allDone
            // true stays silent.
            if (value.shipment && value.allDone && !controller.wasDone) {
                controller.feedback.done()
                controller.completeShown = true
            }
            controller.wasDone = value.allDone
            val warns = value.warnings
            // Only an increase counts: going from 2 to 3 warnings warns, while dropping to 1 just
            // lowers the baseline.
            if (warns.size > controller.warnCount) {
                controller.feedback.warn()
                val w = warns.first()
                controller.banner = TaskBanner(
                    TaskBanner.Tone.REPEAT,
                    "⚠ Предупреждения: ${warns.size}",
                    w.warningMessage ?: "",
                )
            }
            controller.warnCount = warns.size
        }
    }
