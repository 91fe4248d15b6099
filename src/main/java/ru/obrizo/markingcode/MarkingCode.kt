package ru.obrizo.markingcode

/**
 * Распарсенный код маркировки. Неизменяемый. Только локальный разбор структуры, без онлайн-проверок.
 * [parse] — нормализация→(реконструкция)→разбор.
 */
class MarkingCode private constructor(val elements: List<Element>, val kind: Kind, val reconstructed: Boolean) {

  /** Значение АИ (сырое) или null. */
  fun value(ai: String): String? = elements.firstOrNull { it.ai == ai }?.value

  /** GTIN для UNIT-кода, "" для AGG. */
  val gtin: String get() = value("01").orEmpty()

  /** Серийный номер СИ для UNIT, "" для AGG. */
  val serial: String get() = value("21").orEmpty()

  /** SSCC для AGG, "" для UNIT. */
  val sscc: String get() = value("00").orEmpty()

  /** Есть ли крипто-хвост (АИ 91/92/93). */
  val hasCryptoTail: Boolean get() = elements.any { isCryptoAi(it.ai) }

  /** СИ-строка: UNIT → `01`+GTIN+`21`+serial, AGGREGATE → `00`+SSCC. */
  val cis: String
    get() = when (kind) {
      // Only 01 and 21 are used; the crypto tail and other elements are dropped.
      Kind.UNIT -> "01$gtin" + "21$serial"
      Kind.AGGREGATE -> "00$sscc"
    }

  /**
   * Каноническая форма: все элементы подряд как AI+значение; после элемента переменной длины
   * (кроме последнего) ставится GS.
   */
  val canonical: String
    get() {
      val sb = StringBuilder()
      elements.forEachIndexed { i, e ->
        sb.append(e.ai).append(e.value)
        // Fixed-length values end by width; a variable one needs GS unless it is last. getValue
        // throws for an AI missing from specs.
        if (i < elements.size - 1 && specs.getValue(e.ai).fixed == 0) sb.append(GS)
      }
      return sb.toString()
    }

  /** Маскированный вывод в порядке следования: крипто-значения → `(AI)****`. */
  val masked: String get() = elements.joinToString("")

  override fun toString(): String = masked

  /**
   * reconstructed affects equality but not hash; still consistent, as equal codes share elements.
   */
  override fun equals(other: Any?): Boolean =
    other is MarkingCode && other.elements == elements && other.reconstructed == reconstructed

  override fun hashCode(): Int = elements.hashCode()

  companion object {
    /**
     * Нормализовать→(без GS) реконструировать→разобрать→создать неизменяемый код.
     * Ошибка → [MarkingCodeException].
     */
    fun parse(raw: String, options: ParseOptions = ParseOptions()): MarkingCode {
      val s = normalize(raw, options)
      if (s.isEmpty()) fail(Reason.EMPTY, "empty input")
      // A bare 8/12/13/14-digit string is rejected before parsing, even when it is a valid GTIN.
      if (isDigits(s) && s.length in setOf(8, 12, 13, 14)) {
        fail(Reason.NOT_MARKING_CODE, "looks like a linear barcode")
      }
      // Reconstruction runs only when no GS is present; any GS means the input is parsed as given.
      val recon =
        if (!s.contains(GS) && looksLikeUnitWithoutGs(s)) reconstruct(s, options.serialLengths)
        else Reconstructed(parseElements(s), false)
      return create(recon.elements, recon.reconstructed)
    }

    fun parseOrNull(raw: String, options: ParseOptions = ParseOptions()): MarkingCode? =
      try {
        parse(raw, options)
      } catch (e: MarkingCodeException) {
        null
      }

    private fun create(elements: List<Element>, reconstructed: Boolean): MarkingCode {
      val ais = elements.map { it.ai }.toSet()
      // Duplicate AIs collapse in the set; value returns the first occurrence.
      val kind = when {
        "01" in ais && "21" in ais && "00" !in ais -> Kind.UNIT
        "00" in ais && "01" !in ais && "21" !in ais -> Kind.AGGREGATE
        else -> fail(Reason.NOT_MARKING_CODE, "not a marking code")
      }
      return MarkingCode(elements, kind, reconstructed)
    }
  }
}

fun fail(reason: Reason, message: String): Nothing = throw MarkingCodeException(reason, message)

/** Маскировать сырой код для сообщений (сохраняя GS как `<GS>`, показ ограничен). */
fun maskRaw(raw: String): String {
  val masked = raw.replace(GS.toString(), "<GS>")
  // The limit counts characters after GS became "<GS>". Example: 40 chars gives the first 31 plus
  // "…(+9)".
  val limit = 31
  return if (masked.length <= limit) masked else masked.take(limit) + "…(+${masked.length - limit})"
}

fun isCryptoAi(ai: String): Boolean = ai == "91" || ai == "92" || ai == "93"
