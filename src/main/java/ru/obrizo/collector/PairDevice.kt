/*
 * Pairs the device with a server by validating the URL and code, calling the pairing API off the
 * main thread, storing the response, and scheduling both periodic and immediate sync. Every
 * outcome ends in a toast, and pairingInProgress stays true only for the call.
 */
package ru.obrizo.collector

import android.app.Application
import android.os.Build
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.obrizo.collector.sync.ApiClient
import ru.obrizo.collector.sync.ApiException
import ru.obrizo.collector.sync.SyncWorker

internal suspend fun CollectorViewModel.pairDevice(rawUrl: String, code: String) {
    val url = CollectorViewModel.normalizeServerUrl(rawUrl)
    // A null from normalizeServerUrl stops pairing before the progress flag is set.
    if (url == null) {
        toast("Укажите адрес сервера")
        return
    }
    if (code.isBlank()) {
        toast("Введите код привязки")
        return
    }
    pairingInProgress = true
    try {
        val app = getApplication<Application>()
        // Any IllegalArgumentException thrown inside this block is reported as a bad server
        // address.
        val resp = withContext(Dispatchers.IO) {
            ApiClient(url).pair(
                code = code.trim(),
                name = CollectorViewModel.pairName(app),
                model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            )
        }
        // The pairing result is stored before any sync is scheduled.
        syncStore.paired(url, resp)
        SyncWorker.schedulePeriodic(app)
        SyncWorker.request(app)
        toast("ТСД привязан. Сканы будут отправляться на сервер")
    } catch (e: ApiException) {
        // A 401 gets a fixed wrong-or-expired-code message; other statuses show the exception
        // message, or an empty toast if it is null.
        toast(if (e.status == 401) "Код неверный или просрочен — запросите новый" else e.message.orEmpty())
    } catch (e: IOException) {
        toast("Нет связи с сервером: ${e.message.orEmpty()}")
    } catch (e: IllegalArgumentException) {
        toast("Неверный адрес сервера")
    } finally {
        pairingInProgress = false
    }
}
