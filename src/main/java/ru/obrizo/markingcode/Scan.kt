package ru.obrizo.markingcode

sealed interface Scan {
    /** Нормализованный сырой ввод. */
    val normalized: String

    data class Marking(val code: MarkingCode, override val normalized: String) : Scan

    /** Не похоже на код маркировки — обычный штрихкод. */
    data class Barcode(override val normalized: String, val gtin14: String?) : Scan

    /** Код маркировки «на вид», но не распарсился — текст ошибки оператору/логу. */
    data class Invalid(
        val reason: Reason,
        val message: String,
        override val normalized: String,
    ) : Scan

    /**
     * Ключ сравнения скана: юнит — его GTIN; обычный штрихкод — GTIN-14 или сам
     * нормализованный ввод; прочие коды маркировки и нераспознанный код — null.
     */
    val key: String?
        get() = when (this) {
            is Marking -> code.gtin.takeIf { code.kind == Kind.UNIT }
            // Штрихкод без валидного GTIN сравнивается по самому вводу.
            is Barcode -> gtin14 ?: normalized
            is Invalid -> null
        }

    companion object {
        /**
         * Классифицирует сырой ввод. null — пусто. Код, похожий на код маркировки,
         * но не разобранный, — [Invalid]; всё остальное неразобранное — [Barcode].
         */
        fun classify(raw: String, options: ParseOptions = ParseOptions()): Scan? {
            val n = normalize(raw, options)
            // Input that normalizes to nothing is not classified at all, so parse is never called
            // for it.
            if (n.isEmpty()) return null
            return try {
                // parse receives the raw input, not n; n is only kept as the scan's normalized
                // value.
                Marking(MarkingCode.parse(raw, options), n)
            } catch (e: MarkingCodeException) {
                // A null exception message becomes an empty string.
                if (looksLikeMarkingAttempt(n)) Invalid(e.reason, e.message ?: "", n)
                else Barcode(n, runCatching { normalizeGtin(n) }.getOrNull())
            }
        }

        /**
         * Похоже на попытку кода маркировки: есть разделитель GS, либо AI(01) с 14 цифрами
         * GTIN и хвостом, либо 20 цифр, начинающихся с «00».
         */
        private fun looksLikeMarkingAttempt(n: String): Boolean {
            if (n.contains(GS)) return true
            // The length check keeps substring(2, 16) in range and requires at least one character
            // after the GTIN: "01" plus 14 digits is 16 characters, so 17 is the minimum.
            if (n.length > 16 && n.startsWith("01") && isDigits(n.substring(2, 16))) return true
            return n.length == 20 && n.startsWith("00") && isDigits(n)
        }
    }
}
