/*
 * Keeps local tasks in step with the server, both as list summaries and as full details with
 * lines, keys and picked codes. refreshList saves each summary by updating and falls back to an
 * insert for unknown ids. It then re-fetches locally open tasks that are missing from the list,
 * closes those it cannot fetch, and finally deletes stale rows. refresh fetches one task's detail
 * and maps HTTP and network outcomes to Refresh variants. Both read the pairing config from
 * SyncStore on every call and report a 401 to it through authFailed.
 */
package ru.obrizo.collector.sync

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.obrizo.collector.data.TaskDao
import ru.obrizo.collector.data.TaskEntity

/**
 * Репозиторий заданий: список и деталь. Деталь запрашивается с ETag и при изменении
 * целиком заменяет строки, ключи и отобранные коды. Исходы загрузки — [Refresh].
 */
class TaskRepository(
    private val dao: TaskDao,
    private val store: SyncStore,
) {

    sealed interface Refresh {
        /** Свежая задача или сохранённая, если сервер ответил 304. */
        data class Ok(val task: TaskEntity) : Refresh

        data object NotFound : Refresh

        /**
         * Carries the user-facing text for a 401, any other HTTP status, or a lost connection.
         */
        data class Offline(val message: String) : Refresh

        /**
         * Returned before any network call when the store is not paired.
         */
        data object NotPaired : Refresh
    }

    /**
     * Обновляет сводки заданий. Задания, пропавшие из списка открытых, перезапрашиваются,
     * а если деталь получить не удалось — помечаются закрытыми. Затем удаляются устаревшие.
     */
    suspend fun refreshList(): Result<Unit> = withContext(Dispatchers.IO) {
        val config = store.state.value
        // Being unpaired counts as success with nothing done.
        if (!config.paired) return@withContext Result.success(Unit)

        val result = runCatching {
            // One timestamp is shared by every summary written in this pass and by the stale
            // cutoff below.
            val now = System.currentTimeMillis()
            val tasks = ApiClient(config.serverUrl).listTasks(config.token)

            tasks.forEach { task ->
                val updated = dao.updateSummary(
                    id = task.id,
                    title = task.title,
                    status = task.status,
                    warehouseName = task.warehouseName,
                    updatedAt = task.updatedAt,
                    linesTotal = task.linesTotal,
                    fetchedAt = now,
                    kind = task.kind,
                    sourceTitle = task.sourceTitle,
                    sourceBarcodes = task.sourceBarcodes,
                )
                // A result of 0 rows means there is no local row yet. The inserted row has a null
                // etag, so its next refresh fetches unconditionally.
                if (updated == 0) {
                    // Задания ещё нет локально — сохраняем сводку.
                    dao.upsertTask(
                        TaskEntity(
                            id = task.id,
                            title = task.title,
                            comment = null,
                            status = task.status,
                            warehouseName = task.warehouseName,
                            updatedAt = task.updatedAt,
                            etag = null,
                            fetchedAt = now,
                            linesTotal = task.linesTotal,
                            kind = task.kind,
                            sourceTitle = task.sourceTitle,
                            sourceBarcodes = task.sourceBarcodes,
                        ),
                    )
                }
            }

            val openIds = tasks.map { it.id }.toSet()
            // Each missing id costs one sequential detail request. refresh catches its own API and
            // IO errors, so a 404 or offline result marks that task closed and the loop goes on.
            dao.openTaskIds().filter { it !in openIds }.forEach { gone ->
                // Деталь не получена — помечаем задание закрытым.
                if (refresh(gone) !is Refresh.Ok) dao.markClosed(gone)
            }
            // The cutoff is now minus 604,800,000 ms, which is one week.
            dao.deleteStale(now - STALE_MS)
        }
        // Токен отозван сервером — сообщаем хранилищу, как в refresh().
        (result.exceptionOrNull() as? ApiException)?.let { if (it.status == 401) store.authFailed() }
        // Other failures, IO included, are returned without touching the store.
        result
    }

    suspend fun refresh(id: String): Refresh = withContext(Dispatchers.IO) {
        val config = store.state.value
        if (!config.paired) return@withContext Refresh.NotPaired

        val existing = dao.task(id)
        try {
            val now = System.currentTimeMillis()
            // The ETag is sent only when lines are stored, because a 304 for a task without lines
            // would leave its detail empty.
            val conditionalEtag = existing?.etag?.takeIf { dao.linesOnce(id).isNotEmpty() }
            val fetch = ApiClient(config.serverUrl).getTask(config.token, id, conditionalEtag)
            if (fetch == null) {
                // 304: деталь не изменилась, обновляем только время загрузки.
                dao.touchFetched(id, now)
                // A 304 can follow only a sent ETag, and that required an existing row.
                Refresh.Ok(dao.task(id)!!)
            } else {
                // The response's ETag and this pass's time replace whatever the server task
                // carried.
                val entity = fetch.data.task.copy(
                    etag = fetch.etag,
                    fetchedAt = now,
                )
                // Lines, keys and picked codes are replaced together with the task.
                dao.replaceTask(entity, fetch.data.lines, fetch.data.keys, fetch.data.picked)
                Refresh.Ok(entity)
            }
        } catch (e: ApiException) {
            when (e.status) {
                401 -> {
                    // Токен отозван сервером.
                    store.authFailed()
                    Refresh.Offline("Устройство отвязано от сервера")
                }
                404 -> Refresh.NotFound
                else -> Refresh.Offline("Сервер недоступен (${e.status})")
            }
        } catch (_: IOException) {
            // Only IOException is caught here, so any other exception reaches the caller.
            Refresh.Offline("Нет связи с сервером")
        }
    }

    companion object {
        /** Через неделю без обновления задание считается устаревшим. */
        private const val STALE_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
