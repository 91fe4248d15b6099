package ru.obrizo.collector.scanner

/** A named set of broadcast settings: the intent action and the extras to read. */
data class Preset(
    val name: String,
    val intentAction: String,
    val stringExtra: String,
    val bytesExtra: String,
    val symbologyExtra: String,
)
