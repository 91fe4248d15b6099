package ru.obrizo.collector.sync

/**
 * Empty strings mean unset, so a default-built config is never paired and has no error.
 */
data class SyncConfig(
    val serverUrl: String = "",
    val token: String = "",
    val deviceId: String = "",
    val tenantId: String = "",
    val lastSyncAt: Long? = null,
    val lastError: String? = null,
    /** Сервер отказал токену: устройство отвязано, нужно привязать заново. */
    val authFailed: Boolean = false,
) {
    /** Привязка валидна: есть токен+сервер и токен не отвергнут сервером. */
    val paired: Boolean get() = token.isNotEmpty() && serverUrl.isNotEmpty() && !authFailed
}
