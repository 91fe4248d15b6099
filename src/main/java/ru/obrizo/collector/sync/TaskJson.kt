/*
 * Converts server JSON responses into task summaries and into the database entities for a single
 * task. parseList reads the "items" array into TaskSummary values. parseTask walks each line and
 * collects line rows, key rows and picked codes into three lists, then builds the task header and
 * deduplicates keys and codes before returning DeviceTaskData. Both use the same rules: lowercase
 * ids, epoch-millisecond timestamps, the "recount" kind default and joined source barcodes. A
 * missing required field throws from org.json or from the time parser.
 */
package ru.obrizo.collector.sync

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject
import ru.obrizo.collector.data.TaskEntity
import ru.obrizo.collector.data.TaskKeyEntity
import ru.obrizo.collector.data.TaskLineEntity
import ru.obrizo.collector.data.TaskPickedCisEntity

object TaskJson {

    /**
     * Expects a top-level object with an "items" array. One item with a missing required field or
     * an unparsable updated_at throws, which fails the whole list.
     */
    fun parseList(text: String): List<TaskSummary> {
        val arr = JSONObject(text).getJSONArray("items")
        return arr.objects().map { o ->
            TaskSummary(
                id = o.getString("id").lowercase(),
                title = o.getString("title"),
                status = o.getString("status"),
                warehouseName = o.optStringOrNull("warehouse_name"),
                linesTotal = o.getInt("lines_total"),
                linesCounted = o.getInt("lines_counted"),
                updatedAt = time(o.getString("updated_at")),
                kind = o.optStringOrNull("kind") ?: "recount",
                sourceTitle = o.optStringOrNull("source_title"),
                sourceBarcodes = barcodes(o),
            )
        }
    }

    /** Штрихкоды источника — объединяем непустые в одну строку через \n. */
    private fun barcodes(o: JSONObject): String? {
        // Returns null when the field is absent or is not an array. For example, ["  A ", "", "B"]
        // becomes "A\nB", and an array holding only blanks also yields null.
        val arr = o.optJSONArray("source_barcodes") ?: return null
        val list = (0 until arr.length()).map { arr.getString(it).trim() }.filter { it.isNotEmpty() }
        return if (list.isEmpty()) null else list.joinToString("\n")
    }

    /**
     * fetchedAt defaults to the current time in epoch milliseconds. The id is lowercased before it
     * is copied into every child row.
     */
    fun parseTask(text: String, fetchedAt: Long = System.currentTimeMillis()): DeviceTaskData {
        val root = JSONObject(text)
        val taskId = root.getString("id").lowercase()

        val lines = ArrayList<TaskLineEntity>()
        val keys = ArrayList<TaskKeyEntity>()
        val pickedCis = ArrayList<TaskPickedCisEntity>()
        root.getJSONArray("lines").objects().forEach { line ->
            val lineNo = line.getInt("line_no")
            // A non-finite picked_barcodes_qty such as NaN is stored as 0.0, the same value used
            // when the field is missing.
            lines += TaskLineEntity(
                taskId = taskId, lineNo = lineNo,
                lineKey = line.getString("line_key"),
                name = line.getString("name"),
                article = line.optStringOrNull("article"),
                characteristicName = line.optStringOrNull("characteristic_name"),
                expectedQty = line.getDouble("expected_qty"),
                unit = line.getString("unit"),
                marked = line.optBoolean("marked", false),
                pickedBarcodesQty = line.optDouble("picked_barcodes_qty", 0.0)
                    .takeIf { it.isFinite() } ?: 0.0,
            )
            // Подобранные коды строки; дубли убираются ниже.
            line.optJSONArray("picked_cis")?.let { arr ->
                for (i in 0 until arr.length()) {
                    pickedCis += TaskPickedCisEntity(taskId, lineNo, arr.getString(i))
                }
            }
            // Every line must carry a "keys" array. units_per_pack stays null when it is absent or
            // JSON null.
            line.getJSONArray("keys").objects().forEach { k ->
                keys += TaskKeyEntity(
                    taskId = taskId, lineNo = lineNo,
                    key = k.getString("key"),
                    barcode = k.optStringOrNull("barcode"),
                    unitsPerPack = k.takeIf { it.has("units_per_pack") && !it.isNull("units_per_pack") }
                        ?.getDouble("units_per_pack"),
                    source = k.getString("source"),
                    device = k.optStringOrNull("device"),
                )
            }
        }

        // linesTotal is counted from the parsed lines, not read from the response.
        val task = TaskEntity(
            id = taskId,
            title = root.getString("title"),
            comment = root.optStringOrNull("comment"),
            status = root.getString("status"),
            warehouseName = root.optStringOrNull("warehouse_name"),
            updatedAt = time(root.getString("updated_at")),
            null,
            fetchedAt = fetchedAt,
            linesTotal = lines.size,
            kind = root.optStringOrNull("kind") ?: "recount",
            sourceTitle = root.optStringOrNull("source_title"),
            sourceBarcodes = barcodes(root),
        )
        // Защита от задублированных записей в ответе: ключи уникальны
        // по тройке (taskId, lineNo, key), коды — по самому коду.
        val keysUniq = keys.distinctBy { Triple(it.taskId, it.lineNo, it.key) }
        // Codes are deduplicated across all lines, and distinctBy keeps the first occurrence. A
        // code listed under two lines therefore stays only with the earlier line.
        val cisUniq = pickedCis.distinctBy { it.cis }
        return DeviceTaskData(task, lines, keysUniq, cisUniq)
    }

    /**
     * Applies the string's offset and returns UTC epoch milliseconds. A string without an offset
     * throws DateTimeParseException.
     */
    private fun time(s: String) = OffsetDateTime.parse(s).toInstant().toEpochMilli()

    /**
     * getJSONObject throws if any element is not an object.
     */
    private fun org.json.JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    /** Отсутствующее, null или пустое значение → null. */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) getString(name).ifEmpty { null } else null
}
