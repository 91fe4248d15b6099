/*
 * Keeps the sync settings in the private SharedPreferences file "sync" and mirrors them in a
 * StateFlow for observers to read. The state is loaded once at construction, and each public
 * mutator goes through update. Update writes all seven fields to preferences and then publishes
 * the new snapshot.
 */
package ru.obrizo.collector.sync

import android.content.Context
import androidx.core.content.edit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Состояние синхронизации с сервером: адрес, токен, последняя синхронизация. */
class SyncStore(context: Context) {
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
    /**
     * load() runs while the object is being constructed, so prefs must be declared above this line
     * or it would still be null here.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<SyncConfig> = _state.asStateFlow()

    private fun load() = SyncConfig(
        serverUrl = prefs.getString("serverUrl", "") ?: "",
        token = prefs.getString("token", "") ?: "",
        deviceId = prefs.getString("deviceId", "") ?: "",
        tenantId = prefs.getString("tenantId", "") ?: "",
        lastSyncAt = prefs.getLong("lastSyncAt", 0L).takeIf { it > 0L },
        lastError = prefs.getString("lastError", null),
        authFailed = prefs.getBoolean("authFailed", false),
    )

    /**
     * Synchronized so that concurrent read-modify-write calls cannot overwrite each other's
     * changes. Preferences are edited before the flow value is set.
     */
    @Synchronized
    private fun update(fn: (SyncConfig) -> SyncConfig) {
        val cur = _state.value
        val next = fn(cur)
        prefs.edit {
            putString("serverUrl", next.serverUrl)
            putString("token", next.token)
            putString("deviceId", next.deviceId)
            putString("tenantId", next.tenantId)
            // A null lastSyncAt is stored as 0, and load turns any value that is not positive back
            // into null.
            putLong("lastSyncAt", next.lastSyncAt ?: 0L)
            putString("lastError", next.lastError)
            putBoolean("authFailed", next.authFailed)
        }
        _state.value = next
    }

    fun setServerUrl(url: String) = update { it.copy(serverUrl = url) }
    fun paired(serverUrl: String, r: PairResult) =
        update { SyncConfig(serverUrl, r.token, r.deviceId, r.tenantId) }
    /**
     * Keeps only the server URL; the token and ids become empty, so paired turns false.
     */
    fun unpair() = update { SyncConfig(serverUrl = it.serverUrl) }
    fun synced(at: Long) = update { it.copy(lastSyncAt = at, lastError = null) }
    fun failed(message: String) = update { it.copy(lastError = message) }
    /** Сервер отвергнул токен — устройство отвязано удалённо, нужна повторная привязка. */
    fun authFailed() = update {
        it.copy(lastError = "Устройство отвязано на сервере — привяжите заново", authFailed = true)
    }
}
