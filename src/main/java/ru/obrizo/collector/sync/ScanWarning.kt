package ru.obrizo.collector.sync

/** Предупреждение по конкретному скану. */
data class ScanWarning(val eventId: String, val code: String, val message: String)
