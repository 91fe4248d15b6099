package ru.obrizo.markingcode

// Нормализация сырой строки сканера кода маркировки: GS — единственный разделитель полей переменной длины.

private const val FNC1_LATIN1 = 'è' // 0xE8: FNC1, когда сканер декодирует штрихкод как ISO-8859-1

/**
 * ASCII group separator 0x1D.
 */
const val GS = '\u001d'

private val symbologyPrefixes = listOf("]d2", "]C1", "]Q3", "]e0", "]J1")

internal val ruToEn: Map<Char, Char> = buildMap {
  fun row(ru: String, en: String) {
    // Rows must match in length, otherwise zip would silently drop keys.
    require(ru.length == en.length)
    ru.zip(en).forEach { (r, e) -> put(r, e) }
  }
  row("йцукенгшщзхъ", "qwertyuiop[]")
  row("фывапролджэ", "asdfghjkl;'")
  row("ячсмитьбюё", "zxcvbnm,.`")
  row("ЙЦУКЕНГШЩЗХЪ", "QWERTYUIOP{}")
  row("ФЫВАПРОЛДЖЭ", "ASDFGHJKL:\"")
  row("ЯЧСМИТЬБЮЁ", "ZXCVBNM<>~")
  row(".,\"№;:?/", "/?@#$^&|")
}

/**
 * Нормализует отсканированную строку: обрезка пробелов/управляющих символов (кроме GS), удаление
 * AIM-префикса символики, замена [ParseOptions.gsPlaceholders] и FNC1 (0xE8) на GS, при
 * [ParseOptions.fixLayout] — перекладка русской раскладки на английскую, удаление ведущих GS.
 */
fun normalize(raw: String, options: ParseOptions = ParseOptions()): String {
  // Обрезаем пробелы/управляющие символы (GS сохраняем) и вырезаем префикс символики AIM в начале.
  var s = raw.trim { it != GS && (it.isWhitespace() || it.isISOControl()) }
  // Only the first matching prefix is cut, and only at the very start after trimming.
  symbologyPrefixes.firstOrNull { s.startsWith(it) }?.let { s = s.substring(it.length) }
  // Заменители GS сканера → GS, до перекладки раскладки и удаления ведущих GS.
  for (tok in options.gsPlaceholders) if (tok.isNotEmpty()) s = s.replace(tok, GS.toString())
  // FNC1 в ISO-8859-1 (0xE8) → GS.
  s = s.replace(FNC1_LATIN1, GS)
  // RU→EN перекладка — только при fixLayout и наличии кириллицы или «№».
  if (options.fixLayout && s.hasCyrillic()) {
    // Characters absent from ruToEn, such as digits and GS, pass through unchanged.
    val sb = StringBuilder(s.length)
    for (c in s) sb.append(ruToEn[c] ?: c)
    s = sb.toString()
  }
  // Ведущие GS удаляем; завершающие сохраняем.
  return s.trimStart(GS)
}

/**
 * '№' is checked separately because it is not in the Cyrillic script.
 */
private fun String.hasCyrillic(): Boolean =
  any { it == '№' || Character.UnicodeScript.of(it.code) == Character.UnicodeScript.CYRILLIC }
