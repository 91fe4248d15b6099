package ru.obrizo.collector.sync

/** Отказ по идентификатору с кодом причины (см. RejectReason). */
data class Rejection(val id: String, val reason: String)
