package ru.obrizo.collector.data

/**
 * Виды заданий коллектора (значения поля kind).
 */
object TaskKind {
    /**
     * Stored as-is in TaskEntity.kind, whose default literal equals RECOUNT.
     */
    const val RECOUNT = "recount"
    const val SHIPMENT = "shipment"
}
