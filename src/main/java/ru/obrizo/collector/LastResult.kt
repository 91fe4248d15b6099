package ru.obrizo.collector

/**
 * Результат последнего скана: статус, заголовок и пояснение.
 */
data class LastResult(
    val status: ResultStatus,
    val title: String,
    val details: String,
    val id: Long = System.nanoTime(),
)
