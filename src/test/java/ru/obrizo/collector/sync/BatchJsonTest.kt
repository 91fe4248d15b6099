/*
 * Checks that `BatchJson.request` turns sessions, events and bindings into one JSON object, with
 * epoch milliseconds written as UTC ISO-8601 times and unset fields left out. It also checks that
 * `parseResponse` builds a `BatchResponse` from the server's lists, needing only "accepted".
 */
package ru.obrizo.collector.sync

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ru.obrizo.collector.data.SessionEntity
import ru.obrizo.collector.data.TaskBindingEntity
import ru.obrizo.collector.task.TID
import ru.obrizo.collector.task.event
import ru.obrizo.markingcode.TestCodes.km

class BatchJsonTest {
    @Test fun requestCarriesSessionsEventsAndBindings() {
        val e = event(km(), at = 0)
        val o = JSONObject(
            BatchJson.request(
                listOf(SessionEntity("s1", "Сбор", createdAt = 1500, taskId = TID)),
                listOf(e),
                listOf(TaskBindingEntity("b1", TID, 3, "ART-7", "focus", 12.0, 0, voidedAt = 2000)),
            ),
        )
        val s = o.getJSONArray("sessions").getJSONObject(0)
        // createdAt 1500 ms gives "…00:00:01.500Z", while 0 ms below gives "…00:00:00Z"; fractions
        // appear only when nonzero.
        assertEquals("1970-01-01T00:00:01.500Z", s.getString("started_at"))
        assertEquals(TID, s.getString("task_id"))
        // A session that is not closed has no "closed_at" key at all, not a null value.
        assertFalse(s.has("closed_at"))
        val ev = o.getJSONArray("events").getJSONObject(0)
        assertEquals(e.id, ev.getString("id"))
        assertEquals(km(), ev.getString("code"))
        assertEquals("1970-01-01T00:00:00Z", ev.getString("scanned_at"))
        assertFalse(ev.getBoolean("gs_restored"))
        assertFalse(ev.has("voided_at"))
        val b = o.getJSONArray("bindings").getJSONObject(0)
        assertEquals(3, b.getInt("line_no"))
        // 12.0 units must be written as 12, without a fraction, for the parsed value to equal Int
        // 12.
        assertEquals(12, b.get("units_per_pack"))
        assertEquals("1970-01-01T00:00:02Z", b.getString("voided_at"))
    }

    @Test fun requestWithoutBindingsHasNoBindingsArray() {
        // The exact string fixes the key order, sessions then events, and shows the "bindings" key
        // is absent, not empty.
        assertEquals("{\"sessions\":[],\"events\":[]}", BatchJson.request(emptyList(), emptyList()))
    }

    @Test fun responseIsParsedWithAllLists() {
        val r = BatchJson.parseResponse(
            """{"accepted":["e1","e1","e2"],"rejected":[{"id":"e3","reason":"task_closed"}],
               "sessions_rejected":[{"id":"s9","reason":"task_not_found"}],"bindings_accepted":["b1"],
               "bindings_rejected":[{"id":"b2","reason":"line_not_found"}],
               "warnings":[{"event_id":"e1","code":"foreign","message":"чужой код"}]}""",
        )
        // The repeated "e1" collapses into a set, and the snake_case reasons map to RejectReason
        // values.
        assertEquals(
            BatchResponse(
                setOf("e1", "e2"), listOf(Rejection("e3", RejectReason.TASK_CLOSED)),
                listOf(Rejection("s9", RejectReason.TASK_NOT_FOUND)), setOf("b1"),
                listOf(Rejection("b2", RejectReason.LINE_NOT_FOUND)), listOf(ScanWarning("e1", "foreign", "чужой код")),
            ),
            r,
        )
    }

    @Test fun responseNeedsOnlyAccepted() {
        // Every list except "accepted" defaults to empty when absent.
        assertEquals(BatchResponse(setOf("e1"), emptyList(), emptyList()), BatchJson.parseResponse("""{"accepted":["e1"]}"""))
    }

    @Test(expected = JSONException::class)
    fun responseWithoutAcceptedThrows() {
        BatchJson.parseResponse("""{"rejected":[]}""")
    }
}
