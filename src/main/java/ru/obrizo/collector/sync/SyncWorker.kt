/*
 * Uploads locally pending sessions, events and task bindings to the server from a WorkManager
 * coroutine worker, then writes the server's verdict on each record back to the local database.
 * Each round reads bounded batches, adds the pending parent sessions of the chosen events, sends
 * one request, and marks records synced, rejected or warned. Tasks the server reports as closed
 * are also closed locally. The loop stops when nothing is pending, on an error, or after
 * MAX_ROUNDS rounds. The companion enqueues one-time and 15-minute periodic runs, and both need a
 * connected network.
 */
package ru.obrizo.collector.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.obrizo.collector.CollectorApp
import ru.obrizo.collector.data.SyncState

/**
 * Фоновая отправка ожидающих сессий, событий и привязок к задачам: разово и периодически,
 * только при наличии сети.
 */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * The database and HTTP calls block, so the whole run is on Dispatchers.IO.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as CollectorApp
        val store = app.syncStore
        val dao = app.db.dao()
        val taskDao = app.db.tasks()
        val state = store.state.value
        // When the device is not paired, the run ends as a success so WorkManager does not retry.
        // Nothing is sent and no sync time is recorded.
        if (!state.paired) {
            return@withContext Result.success()
        }
        val client = ApiClient(state.serverUrl)

        var rounds = 0
        while (rounds < MAX_ROUNDS) {
            rounds++

            val sessionsToSync = dao.pendingSessions(MAX_SESSIONS)
            val eventsToSync = dao.pendingEvents(MAX_EVENTS)
            val bindingsToSync = taskDao.pendingBindings(MAX_BINDINGS)
            // The sync time is recorded only when all three queues are empty at the start of a
            // round.
            if (sessionsToSync.isEmpty() && eventsToSync.isEmpty() && bindingsToSync.isEmpty()) {
                store.synced(System.currentTimeMillis())
                return@withContext Result.success()
            }

            // Родительские сессии событий с syncState == 0 уходят вместе с событиями;
            // события, чья такая сессия не попала в пакет, ждут следующего круга.
            val eventSessionIds = eventsToSync.map { it.sessionId }.distinct()
            // This loads the parents of the events in any sync state. Only the pending parents are
            // added to the batch.
            val sessionsById = dao.sessionsByIds(eventSessionIds).associateBy { it.id }
            // Pending sessions come first, so take(MAX_SESSIONS) drops added parents first. For
            // example, with 50 pending sessions already listed, no extra parent fits.
            val sessions = (sessionsToSync + sessionsById.values.filter { it.syncState == SyncState.PENDING })
                .distinctBy { it.id }
                .take(MAX_SESSIONS)
            val batchSessionIds = sessions.map { it.id }.toSet()
            val events = eventsToSync.filter { event ->
                val parent = sessionsById[event.sessionId]
                // An event whose pending parent was cut by take() fails all three checks and is
                // left for a later round.
                event.sessionId in batchSessionIds || parent == null || parent.syncState != SyncState.PENDING
            }

            val response = try {
                client.uploadBatch(state.token, sessions, events, bindingsToSync)
            } catch (e: ApiException) {
                // A 401 stops with failure and leaves every record unchanged.
                if (e.status == 401) {
                    // Авторизация больше не действует
                    store.authFailed()
                    return@withContext Result.failure()
                }
                // Остальные 4xx: записи не трогаем, показываем причину без повтора.
                if (e.status in 400..499) {
                    store.failed(e.message.orEmpty())
                    return@withContext Result.failure()
                }
                // Statuses outside 400..499 return retry, which uses the exponential backoff set
                // in request().
                store.failed("Сервер недоступен (${e.status}), повторим позже")
                return@withContext Result.retry()
            } catch (e: IOException) {
                store.failed("Нет связи с сервером, повторим позже")
                return@withContext Result.retry()
            }

            // A session is marked synced unless the response rejects it, even if the response
            // never names it.
            val rejectedSessionIds = response.sessionsRejected.mapTo(HashSet()) { it.id }
            // Sessions named as rejected are marked by id directly, without checking that they
            // were in this batch.
            response.sessionsRejected.forEach { dao.markSessionRejected(it.id) }
            sessions.forEach { session ->
                if (session.id !in rejectedSessionIds) {
                    dao.markSessionSynced(session.id, session.closedAt)
                }
            }

            val eventsById = events.associateBy { it.id }
            // Accepted ids that are not in this batch are ignored. The voidedAt and quantity
            // values that were uploaded are passed along.
            response.accepted.forEach { id ->
                eventsById[id]?.let { dao.markEventSynced(it.id, it.voidedAt, it.quantity) }
            }
            // Rejections and warnings are applied by id without checking that the id was in this
            // batch.
            response.rejected.forEach { dao.markEventRejected(it.id, it.reason) }
            response.warnings.forEach { warning ->
                val message = warning.message.ifBlank { warning.code }
                dao.setEventWarning(warning.eventId, warning.code, message)
            }

            val bindingsById = bindingsToSync.associateBy { it.id }
            response.bindingsAccepted.forEach { id ->
                bindingsById[id]?.let { taskDao.markBindingSynced(it.id, it.voidedAt) }
            }
            response.bindingsRejected.forEach { taskDao.markBindingRejected(it.id, it.reason) }

            // Задачи, закрытые на сервере (task_closed), помечаем закрытыми и локально.
            val closedTaskIds = LinkedHashSet<String>()
            response.bindingsRejected
                .filter { it.reason == RejectReason.TASK_CLOSED }
                .forEach { rejection ->
                    bindingsById[rejection.id]?.taskId?.let(closedTaskIds::add)
                }
            // Some rejections name a session rather than a task: a rejected session, or the
            // session of a rejected event. These ids are mapped to task ids below.
            val closedTaskSessionIds = buildList {
                response.sessionsRejected
                    .filter { it.reason == RejectReason.TASK_CLOSED }
                    .forEach { add(it.id) }
                response.rejected
                    .filter { it.reason == RejectReason.TASK_CLOSED }
                    .forEach { rejection ->
                        eventsById[rejection.id]?.let { add(it.sessionId) }
                    }
            }
            if (closedTaskSessionIds.isNotEmpty()) {
                // distinct() sends each session id only once to the query.
                closedTaskIds.addAll(taskDao.taskIdsOfSessions(closedTaskSessionIds.distinct()))
            }
            closedTaskIds.forEach { taskId -> taskDao.markClosed(taskId) }

            // больше 500 записей — без пауз: следующий круг подхватит остаток
        }
        // очередь огромная — не зацикливаемся: следующий запуск доотправит
        request(applicationContext)
        // Reaching this line means 10 full rounds ran, so up to 500 sessions and 5000 events were
        // sent in this run.
        Result.success()
    }

    companion object {
        private const val UNIQUE = "sync"
        private const val PERIODIC = "sync-periodic"
        /**
         * These caps bound the size of each request and the number of rows read per round.
         */
        private const val MAX_SESSIONS = 50
        private const val MAX_EVENTS = 500
        private const val MAX_BINDINGS = 500
        private const val MAX_ROUNDS = 10

        /**
         * One shared constraint keeps both one-time and periodic work waiting until a network is
         * connected.
         */
        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Разовая отправка. now=true заменяет уже поставленную работу. */
        fun request(context: Context, now: Boolean = false) {
            // After a retry, the next attempt waits 30 seconds, then exponentially longer.
            val work = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // With KEEP, a call is ignored while work named UNIQUE is still unfinished. With
            // REPLACE, that work is cancelled and this request is used instead.
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                    UNIQUE,
                    if (now) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                    work,
                )
        }

        /** Периодическая отправка раз в 15 минут. */
        fun schedulePeriodic(context: Context) {
            // KEEP lets this be called on every start without resetting an existing schedule.
            val work = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, work)
        }
    }
}
