package ru.obrizo.markingcode

/** QR листка: задание (`T:<uuid>`) или строка задания (`L:<uuid>:<номер>`) после префикса
 *  [PREFIX]. UUID приводится к нижнему регистру; номер строки — 1..[MAX_LINE_NO]. */
sealed interface SheetQr {
    val taskId: String

    data class Task(override val taskId: String) : SheetQr
    data class Line(override val taskId: String, val lineNo: Int) : SheetQr

    companion object {
        const val PREFIX = "MKE:"
        private const val MAX_LINE_NO = 99_999
        private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

        /** QR нашего формата — только по префиксу, без полной валидации (её делает [parse]). */
        fun isSheet(raw: String, options: ParseOptions = ParseOptions()): Boolean =
            normalize(raw, options).startsWith(PREFIX)

        fun parse(raw: String, options: ParseOptions = ParseOptions()): SheetQr? {
            val n = normalize(raw, options)
            if (!n.startsWith(PREFIX)) return null
            // A UUID has no colons, so any extra colon changes the part count and the input yields
            // null.
            val parts = n.removePrefix(PREFIX).split(':')
            return when {
                // T:<uuid> — задание.
                parts.size == 2 && parts[0] == "T" && parts[1].matches(uuid) ->
                    Task(parts[1].lowercase())
                // L:<uuid>:<n> — строка задания, номер 1-based.
                parts.size == 3 && parts[0] == "L" && parts[1].matches(uuid) &&
                    isDigits(parts[2]) && parts[2].length <= 5 ->
                    parts[2].toInt().takeIf { it in 1..MAX_LINE_NO }
                        ?.let { Line(parts[1].lowercase(), it) }
                else -> null
            }
        }
    }
}
