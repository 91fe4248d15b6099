package ru.obrizo.markingcode

/** Параметры разбора. */
public data class ParseOptions(
    val gsPlaceholders: List<String> = emptyList(),
    val fixLayout: Boolean = true,
    val serialLengths: List<Int> = listOf(13, 6, 7, 8),
)
