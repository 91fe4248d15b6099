package ru.obrizo.markingcode

/** Valid GS1 test data; check digits computed by hand (weights 3, 1, 3… from the right). */
object TestCodes {
    const val GTIN = "04601234567893"      // unit level: first digit 0
    const val GTIN_BOX = "14601234567890"  // pack level: first digit 1
    const val EAN13 = "4607000000014"
    const val SSCC = "046012345000000012"
    const val SERIAL = "AbCdEfGhIjKlM"     // 13 characters, the first preferred serial length
    const val CRYPTO92 = "dGVzdGNyeXB0b3NpZ25hdHVyZWZvcnVuaXR0ZXN0cw=="

    /** A unit КМ as printed: (01) GTIN (21) serial GS (91) key GS (92) signature. */
    fun km(serial: String = SERIAL, gtin: String = GTIN) = "01${gtin}21$serial\u001d91EE07\u001d92$CRYPTO92"

    fun cis(serial: String = SERIAL) = "01${GTIN}21$serial"

    fun reasonOf(raw: String, options: ParseOptions = ParseOptions()): Reason? =
        try { MarkingCode.parse(raw, options); null } catch (e: MarkingCodeException) { e.reason }
}
