package ru.obrizo.markingcode

/** Спека АИ: fixed>0 → фиксированная ширина `fixed`; иначе максимум [max], терминатор GS/конец; numeric → только 0-9; [mod10] → в конце mod-10. */
data class AiSpec(val fixed: Int = 0, val max: Int = 0, val numeric: Boolean = false, val mod10: Boolean = false)
