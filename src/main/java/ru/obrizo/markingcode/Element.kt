package ru.obrizo.markingcode

/** Один распарсенный элемент: AI + значение (СЫРОЕ). Крипто-АИ ([isCryptoAi]) → маскируется в toString. */
data class Element(val ai: String, val value: String) {
  /**
   * Values of AIs 91, 92 and 93 never reach toString; value keeps them raw.
   */
  override fun toString(): String =
    if (isCryptoAi(ai)) "($ai)****" else "($ai)$value"
}
