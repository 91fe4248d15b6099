/*
 * Validates GTINs and derives the GS1 mod-10 check digit. normalizeGtin checks the length, that
 * every character is a digit, and then calls validMod10. validMod10 recomputes the check digit
 * over all but the last digit using mod10CheckDigit. normalizeGtin then left-pads the result to 14
 * digits.
 */
package ru.obrizo.markingcode

/** Нормализовать GTIN к строке длины 14 (с ведущими нулями): валидация длины/цифр/mod-10. */
fun normalizeGtin(s: String): String {
  if (s.length !in setOf(8, 12, 13, 14)) fail(Reason.INVALID_LENGTH, "GTIN length ${s.length}")
  if (!isDigits(s)) fail(Reason.INVALID_CHAR, "GTIN must be numeric")
  if (!validMod10(s)) fail(Reason.CHECK_DIGIT, "GTIN check digit")
  return s.padStart(14, '0')
}

/** GS1 mod-10: последняя цифра — контрольная. */
fun validMod10(digits: String): Boolean {
  if (digits.length < 2 || !isDigits(digits)) return false
  return digits.last() - '0' == mod10CheckDigit(digits.dropLast(1))
}

fun mod10CheckDigit(body: String): Int {
  var sum = 0
  for (i in body.indices) {
    var d = body[body.length - 1 - i] - '0'
    // Weights go 3,1,3… starting from the rightmost body digit. For example, body 400638133393
    // sums to 89, so the check digit is 1.
    if (i % 2 == 0) d *= 3
    sum += d
  }
  return (10 - sum % 10) % 10
}

fun isDigits(s: String): Boolean = s.isNotEmpty() && s.all { it in '0'..'9' }

fun packLevelOfGtin(gtin14: String): PackLevel {
  if (gtin14.length != 14 || !isDigits(gtin14)) return PackLevel.UNIT
  return when (gtin14[0]) {
    '0', '9' -> PackLevel.UNIT
    else -> PackLevel.BOX
  }
}
