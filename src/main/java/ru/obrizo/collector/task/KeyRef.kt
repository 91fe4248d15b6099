package ru.obrizo.collector.task

/**
 * Ключ, сопоставленный строке задания.
 *  - unitsPerPack != null → код-группа: каждый скан = +unitsPerPack.
 *  - unitsPerPack == null → единичный код: +1.
 */
data class KeyRef(
    val lineNo: Int,
    val unitsPerPack: Double?,
    val source: String,
    /** id локальной привязки, если ключ назначен нами. null — серверный ключ. */
    val bindingId: String? = null,
)
