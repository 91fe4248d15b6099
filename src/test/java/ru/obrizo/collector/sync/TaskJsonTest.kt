/*
 * Checks TaskJson against server JSON. parseList yields TaskSummary rows for the task list.
 * parseTask yields a task with its lines, keys and picked marking codes as data-layer entities.
 * The cases fix the defaults for absent fields and show which duplicates and blank values are
 * dropped.
 */
package ru.obrizo.collector.sync

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.obrizo.collector.data.TaskKeyEntity
import ru.obrizo.collector.data.TaskPickedCisEntity

class TaskJsonTest {
    /**
     * Kept lowercase; the list case sends it uppercased and expects this form back.
     */
    private val id = "3f2a9c1e-0b4d-4e8a-9f6b-2c7d1e0a5b44"

    @Test fun listIsParsedWithDefaults() {
        val items = TaskJson.parseList(
            """{"items":[{"id":"${id.uppercase()}","title":"Пересчёт","status":"open","warehouse_name":"",
               "lines_total":3,"lines_counted":1,"updated_at":"2024-05-01T03:00:00+03:00",
               "source_barcodes":[" 46001 ","","46002"]}]}""",
        )
        // The id comes back lowercased and the empty warehouse_name as null. updated_at becomes
        // epoch milliseconds with its offset applied, and the absent kind defaults to "recount".
        // The barcodes are trimmed, the blank one is dropped and the rest are joined by newlines.
        assertEquals(
            listOf(TaskSummary(id, "Пересчёт", "open", null, 3, 1, 1714521600000L, "recount", null, "46001\n46002")),
            items,
        )
    }

    @Test fun taskIsParsedWithLinesKeysAndPickedCodes() {
        val d = TaskJson.parseTask(
            """{"id":"$id","title":"Отгрузка","status":"open","updated_at":"2024-05-01T00:00:00Z","kind":"shipment",
               "lines":[
                 {"line_no":1,"line_key":"a","name":"Молоко","expected_qty":2.5,"unit":"шт","marked":true,
                  "picked_cis":["C1","C1"],
                  "keys":[{"key":"K1","source":"onec","units_per_pack":12},{"key":"K1","source":"onec"},
                          {"key":"K2","source":"learned","units_per_pack":null,"device":"tsd-2"}]},
                 {"line_no":2,"line_key":"b","name":"Хлеб","expected_qty":1,"unit":"шт","picked_barcodes_qty":4,
                  "picked_cis":["C1","C2"],"keys":[]}]}""",
            fetchedAt = 7,
        )
        assertEquals(true, d.task.isShipment)
        // The JSON does not send this; it is the number of lines, 2.
        assertEquals(2, d.task.linesTotal)
        // Taken from the fetchedAt argument, not from the JSON.
        assertEquals(7L, d.task.fetchedAt)
        assertNull(d.task.comment)
        assertEquals(listOf(2.5, 1.0), d.lines.map { it.expectedQty })
        assertEquals(listOf(0.0, 4.0), d.lines.map { it.pickedBarcodesQty })
        assertEquals(
            listOf(TaskKeyEntity(id, 1, "K1", null, 12.0, "onec", null), TaskKeyEntity(id, 1, "K2", null, null, "learned", "tsd-2")),
            d.keys,
        )
        assertEquals(listOf(TaskPickedCisEntity(id, 1, "C1"), TaskPickedCisEntity(id, 2, "C2")), d.picked)
    }

    @Test(expected = JSONException::class)
    fun lineWithoutKeysArrayThrows() {
        // The line has no keys array, and parsing fails instead of treating it as empty.
        TaskJson.parseTask(
            """{"id":"$id","title":"t","status":"open","updated_at":"2024-05-01T00:00:00Z",
               "lines":[{"line_no":1,"line_key":"a","name":"n","expected_qty":1,"unit":"шт"}]}""",
        )
    }
}
