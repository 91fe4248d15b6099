/*
 * Refreshes the given task every three minutes without end. It sets offlineNote to a message when
 * the device is offline or the task is not found, and clears it otherwise.
 */
package ru.obrizo.collector.task

import kotlinx.coroutines.delay
import ru.obrizo.collector.sync.TaskRepository

/** Синхронизация с онлайн-заданием раз в 3 мин. */
internal suspend fun TaskController.runRefreshLoop(immediately: Boolean, id: String) {
        // When immediately is false, the first refresh also waits a full interval.
        if (!immediately) delay(3 * 60 * 1000L)
        while (true) {
            val note = when (val r = repo.refresh(id)) {
                is TaskRepository.Refresh.Ok -> null
                TaskRepository.Refresh.NotPaired -> null
                is TaskRepository.Refresh.Offline ->
                    r.message + ". Работаем по сохранённому заданию"
                TaskRepository.Refresh.NotFound -> "Задание не найдено на сервере"
            }
            // Ok and NotPaired both set the note to null.
            offlineNote = note
            delay(3 * 60 * 1000L)
        }
    }
