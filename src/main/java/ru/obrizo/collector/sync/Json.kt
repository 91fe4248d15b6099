/*
 * Serializes a flat list of key/value pairs into one JSON object string and escapes keys and
 * string values. Only String, Boolean, Int, Long and Double values are accepted. Any other type
 * throws through error(), so nested objects and arrays must be assembled by the caller, as
 * BatchJson does.
 */
package ru.obrizo.collector.sync

/**
 * Минимальный JSON-писатель: поля со значением null пропускаются.
 */
object Json {
    fun obj(vararg fields: Pair<String, Any?>): String = buildString {
        append('{')
        var first = true
        for ((k, v) in fields) {
            // Nulls are skipped before first is cleared, so commas stay correct: obj("a" to null,
            // "b" to 1) gives {"b":1}.
            if (v == null) continue
            if (!first) append(',')
            first = false
            str(k)
            append(':')
            when (v) {
                is String -> str(v)
                is Boolean -> append(v)
                is Int -> append(v)
                is Long -> append(v)
                is Double -> {
                    // NaN and infinities have no JSON form, so they raise
                    // IllegalArgumentException.
                    require(v.isFinite()) { "JSON number must be finite" }
                    // Whole values below 1e15 print without a fraction, e.g. 3.0 gives "3" while
                    // 2.5 stays "2.5". A larger whole value such as 1e16 prints as "1.0E16".
                    append(if (v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString())
                }
                else -> error("unsupported JSON value: ${v::class}")
            }
        }
        append('}')
    }

    private fun StringBuilder.str(s: String) {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            // Управляющие символы, DEL и разделители строк U+2028/U+2029 экранируются как \uXXXX.
            c >= ' ' && c != '\u007f' && c != '\u2028' && c != '\u2029' -> append(c)
            else -> append("\\u%04x".format(c.code))
        }
        append('"')
    }
}
