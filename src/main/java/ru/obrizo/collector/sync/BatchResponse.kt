package ru.obrizo.collector.sync

/** Ответ сервера на пакет: что принято, что отклонено. */
data class BatchResponse(
    val accepted: Set<String>,
    val rejected: List<Rejection>,
    val sessionsRejected: List<Rejection>,
    /** id принятых сервером привязок. По умолчанию пусто. */
    val bindingsAccepted: Set<String> = emptySet(),
    /** Отклонённые привязки: id + reason. По умолчанию пусто. */
    val bindingsRejected: List<Rejection> = emptyList(),
    /** Предупреждения сервера. */
    val warnings: List<ScanWarning> = emptyList(),
)
