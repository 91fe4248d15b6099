package ru.obrizo.collector.data

/** Состояния синхронизации. */
object SyncState {
    /** Ждёт отправки. */
    const val PENDING = 0
    /** Подтверждён сервером. */
    const val SYNCED = 1
    /** Отклонён сервером. */
    const val REJECTED = 2
}
