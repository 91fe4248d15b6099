package ru.obrizo.collector.task

/**
 * Один ключ, привязанный к строке задания (строка может собираться из любого числа ключей).
 * Серверные и локальные ключи представлены одинаково.
 */
data class LineKey(
    val key: String,
    val barcode: String?,
    val source: String,
    val device: String?,
    /** не null — ключ из локальной привязки (task_binding). */
    val bindingId: String?,
)
