package ru.obrizo.collector.ui

/** Краткое сообщение поверх экрана (тост). */
internal data class Flash(val kind: FlashKind, val title: String, val id: Long)
