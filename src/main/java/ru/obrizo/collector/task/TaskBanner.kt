package ru.obrizo.collector.task

/** Сигнал задания: тон, заголовок и подробности. */
data class TaskBanner(
    val tone: Tone,
    val title: String,
    val details: String = "",
    /** По умолчанию свой для каждого сигнала (System.nanoTime()). */
    val id: Long = System.nanoTime(),
) {
    /**
     * Tone has no default, so every banner must name one explicitly.
     */
    enum class Tone { OK, INFO, UNKNOWN, REPEAT, ERROR }
}
