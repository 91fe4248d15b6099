/*
 * Splits a marking-code string into application identifiers and values, and checks each value
 * against its specs entry for length, digits, mod-10 check digit and allowed characters.
 * parseElements walks the string left to right, using lookupAi to find each identifier and
 * checkValue to judge each value. For a GTIN and serial joined without GS, reconstruct tries every
 * serial length. For each length, splitTail recursively splits the remainder using tailLayouts,
 * and reconstruct accepts a result only if it is the one match in its group.
 */
package ru.obrizo.markingcode

private const val CSET82_PUNCT = "!\"%&'()*+,-./:;<=>?_"

// Словарь AI: фикс — точная длина, переменная — максимум.
val specs = mapOf(
    "00" to AiSpec(fixed = 18, numeric = true, mod10 = true),
    "01" to AiSpec(fixed = 14, numeric = true, mod10 = true),
    "02" to AiSpec(fixed = 14, numeric = true, mod10 = true),
    "10" to AiSpec(max = 20),
    "11" to AiSpec(fixed = 6, numeric = true),
    "17" to AiSpec(fixed = 6, numeric = true),
    "21" to AiSpec(max = 20),
    "240" to AiSpec(max = 30),
    "3103" to AiSpec(fixed = 6, numeric = true),
    "7003" to AiSpec(fixed = 10, numeric = true),
    "8005" to AiSpec(fixed = 6, numeric = true),
    "91" to AiSpec(max = 90),
    "92" to AiSpec(max = 90),
    "93" to AiSpec(max = 80),
)

// Допустимые длины значений AI внутри хвоста, склеенного без GS.
private val tailLayouts = mapOf(
    "91" to listOf(4),
    "92" to listOf(44, 88),
    "93" to listOf(4),
    "8005" to listOf(6),
    "3103" to listOf(6),
    "17" to listOf(6),
    "11" to listOf(6),
)

/**
 * Returns the shortest prefix at from, 2 to 4 characters long, that is a specs key. For example,
 * "3103…" tries "31" and "310" before matching "3103". Returns null if nothing matches before the
 * string runs out.
 */
private fun lookupAi(s: String, from: Int): String? {
    for (l in 2..4) { // AI = 2..4 символа
        if (from + l > s.length) break
        val ai = s.substring(from, from + l)
        if (specs.containsKey(ai)) return ai
    }
    return null
}

fun parseElements(s: String): List<Element> {
    val out = mutableListOf<Element>()
    var p = 0
    while (p < s.length) {
        if (s[p] == GS) {
            p++
            continue // GS только на границах — просто пропускаем
        }
        val ai = lookupAi(s, p)
            ?: fail(Reason.UNKNOWN_AI, "unknown application identifier at position $p")
        val sp = specs.getValue(ai)
        p += ai.length
        // A fixed-length value takes exactly sp.fixed characters, even if a GS falls inside them.
        // A variable-length value runs to the next GS or to the end, and its maximum is checked
        // later in checkValue.
        val value = if (sp.fixed > 0) {
            if (p + sp.fixed > s.length) {
                fail(Reason.INVALID_LENGTH, "AI $ai needs ${sp.fixed} chars")
            }
            s.substring(p, p + sp.fixed)
        } else {
            val gs = s.indexOf(GS, p)
            if (gs >= 0) s.substring(p, gs) else s.substring(p)
        }
        p += value.length
        validateValue(ai, sp, value)
        // The duplicate check runs after validateValue, so a bad repeated value reports its own
        // reason instead.
        if (out.any { it.ai == ai }) fail(Reason.DUPLICATE_AI, "duplicate AI $ai")
        out.add(Element(ai, value))
    }
    // Input that holds only GS characters ends here.
    if (out.isEmpty()) fail(Reason.EMPTY, "empty input")
    return out
}

fun validateValue(ai: String, sp: AiSpec, v: String): Unit {
    val e: MarkingCodeException? = checkValue(ai, sp, v)
    if (e != null) throw e
}
/**
 * Returns the first problem instead of throwing, so splitTail can test many candidate values
 * cheaply. The order of the checks decides which Reason is reported.
 */
private fun checkValue(ai: String, sp: AiSpec, v: String): MarkingCodeException? {
    // Only variable-length identifiers get a length check here. Callers already cut fixed values
    // to the exact length.
    if (sp.fixed == 0 && (v.isEmpty() || v.length > sp.max)) {
        return MarkingCodeException(
            Reason.INVALID_LENGTH,
            "AI $ai length ${v.length} (max ${sp.max})",
        )
    }
    if (sp.numeric && !isDigits(v)) {
        return MarkingCodeException(Reason.INVALID_CHAR, "AI $ai must be numeric")
    }
    if (sp.mod10 && !validMod10(v)) {
        return MarkingCodeException(Reason.CHECK_DIGIT, "AI $ai")
    }
    for ((i, c) in v.withIndex()) {
        if (!isCSet82(c)) {
            return MarkingCodeException(Reason.INVALID_CHAR, "AI $ai position $i")
        }
    }
    return null
}

private fun isCSet82(c: Char): Boolean {
    return c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z' || c in CSET82_PUNCT
}

/** Эвристика: GTIN-14 + `(21)`, склеенные без GS. */
fun looksLikeUnitWithoutGs(s: String): Boolean {
    // For example, "01" + 14 digits + "21" + at least one more character. Requiring length > 18
    // keeps the substrings in range.
    return s.length > 18 && s.startsWith("01") && isDigits(s.substring(2, 16)) &&
        s.substring(16, 18) == "21"
}

/**
 * Поиск границы между серийным номером `(21)` и хвостом, склеенными без GS,
 * и разбор хвоста. Длины серийного номера из [preferred] проверяются в первую
 * очередь; несколько подходящих путей в одной группе — отказ AMBIGUOUS.
 */
fun reconstruct(s: String, preferred: List<Int>): Reconstructed {
    val gtin = s.substring(2, 16)
    val rest = s.substring(18)
    val preferredCandidates = mutableListOf<Candidate>()
    val fallbackCandidates = mutableListOf<Candidate>()
    for (serialLen in 1..20) {
        // At least one character is always left for the tail. A string holding only a serial
        // therefore never reconstructs and falls through to parseElements.
        if (serialLen >= rest.length) break
        val tail = splitTail(rest.substring(serialLen), mutableSetOf()) ?: continue
        val candidate = Candidate(serialLen, tail)
        if (serialLen in preferred) preferredCandidates.add(candidate)
        else fallbackCandidates.add(candidate)
    }
    // The preferred group decides alone whenever it is non-empty. Two preferred matches fail even
    // if the fallback group has exactly one.
    val chosen = when {
        preferredCandidates.size == 1 -> preferredCandidates[0]
        preferredCandidates.size > 1 ->
            fail(Reason.AMBIGUOUS, "cannot restore GS separators unambiguously")
        fallbackCandidates.size == 1 -> fallbackCandidates[0]
        fallbackCandidates.size > 1 ->
            fail(Reason.AMBIGUOUS, "cannot restore GS separators unambiguously")
        else -> null
    }
    // If no split works, the whole string is parsed normally and reports the exact failure.
    if (chosen == null) {
        // Путь не найден — обычный разбор покажет точную причину отказа.
        return Reconstructed(parseElements(s), false)
    }
    val serial = rest.substring(0, chosen.serialLen)
    validateValue("21", specs.getValue("21"), serial)
    validateValue("01", specs.getValue("01"), gtin)
    return Reconstructed(
        listOf(Element("01", gtin), Element("21", serial)) + chosen.tail,
        true,
    )
}

/**
 * Depth-first backtracking returns the first complete split, or null if there is none. Each
 * identifier is added to used before recursing and removed after, so sibling branches can still
 * use it. For example, "17250101" + "91ABCD" gives 17=250101, 91=ABCD.
 */
private fun splitTail(s: String, used: MutableSet<String>): List<Element>? {
    if (s.isEmpty()) return emptyList()
    for (l in 2..4) {
        if (l > s.length) break
        val ai = s.substring(0, l)
        // Only identifiers in tailLayouts can appear in the tail. Lengths are tried in list order,
        // so 92 tries 44 before 88.
        val lengths = tailLayouts[ai] ?: continue
        if (ai in used) continue // каждый AI не более одного раза в хвосте
        val sp = specs.getValue(ai)
        for (vl in lengths) {
            if (l + vl > s.length) continue
            val value = s.substring(l, l + vl)
            if (checkValue(ai, sp, value) != null) continue
            used.add(ai)
            val rest = splitTail(s.substring(l + vl), used)
            used.remove(ai)
            if (rest != null) return listOf(Element(ai, value)) + rest
        }
    }
    return null
}
