/*
 * Holds the device id, tenant id and token that SyncStore.paired persists.
 */
package ru.obrizo.collector.sync

data class PairResult(
    val deviceId: String,
    val tenantId: String,
    val token: String,
)
