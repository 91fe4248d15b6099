/*
 * Builds the JSON body for uploading a batch of sessions, scan events and optional task bindings,
 * and parses the server's reply into a BatchResponse. request writes the outer object and arrays
 * by hand with a StringBuilder and hands each element to Json.obj, so null fields such as
 * closed_at or voided_at are left out rather than written as null. parseResponse reads the reply
 * with org.json. Only "accepted" is required there, and every other array falls back to empty when
 * absent.
 */
package ru.obrizo.collector.sync

import java.time.Instant
import org.json.JSONObject
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.SessionEntity
import ru.obrizo.collector.data.TaskBindingEntity

/** Сборка JSON запроса пакета и разбор ответа BatchResponse. */
object BatchJson {

    /**
     * Instant.toString gives ISO-8601 in UTC, e.g. 1500 ms becomes "1970-01-01T00:00:01.500Z".
     */
    private fun iso(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).toString()

    fun request(
        sessions: List<SessionEntity>,
        events: List<ScanEventEntity>,
        bindings: List<TaskBindingEntity> = emptyList(),
    ): String {
        val sb = StringBuilder()
        sb.append("{\"sessions\":[")
        // A comma goes before every element but the first, so an empty list yields "[]" and the
        // output stays valid JSON.
        sessions.forEachIndexed { i, s ->
            if (i > 0) sb.append(',')
            sb.append(
                Json.obj(
                    "id" to s.id,
                    "name" to s.name,
                    "started_at" to iso(s.createdAt),
                    "closed_at" to s.closedAt?.let(::iso),
                    "task_id" to s.taskId,
                ),
            )
        }
        sb.append("],\"events\":[")
        events.forEachIndexed { i, e ->
            if (i > 0) sb.append(',')
            sb.append(
                Json.obj(
                    "id" to e.id,
                    "session_id" to e.sessionId,
                    "scanned_at" to iso(e.scannedAt),
                    "source" to e.source,
                    "symbology" to e.symbology,
                    "raw" to e.raw,
                    "code" to e.canonical,
                    "gs_restored" to e.reconstructed,
                    "location" to e.location,
                    "quantity" to e.quantity,
                    "voided_at" to e.voidedAt?.let(::iso),
                ),
            )
        }
        // This closes the events array but leaves the outer object open, so a bindings key can
        // still follow.
        sb.append(']')
        // Привязки добавляются, только если они есть.
        if (bindings.isNotEmpty()) {
            // The leading comma is needed because sessions and events are always written first.
            sb.append(",\"bindings\":[")
            bindings.forEachIndexed { i, b ->
                if (i > 0) sb.append(',')
                sb.append(
                    Json.obj(
                        "id" to b.id,
                        "task_id" to b.taskId,
                        "line_no" to b.lineNo,
                        "key" to b.key,
                        "source" to b.source,
                        "units_per_pack" to b.unitsPerPack,
                        "bound_at" to iso(b.boundAt),
                        "voided_at" to b.voidedAt?.let(::iso),
                    ),
                )
            }
            sb.append(']')
        }
        sb.append('}')
        return sb.toString()
    }

    fun parseResponse(text: String): BatchResponse {
        val o = JSONObject(text)
        // getJSONArray throws JSONException when "accepted" is missing or not an array, so the
        // whole parse fails. Duplicate ids collapse in the set.
        val accepted = o.getJSONArray("accepted").let { a ->
            (0 until a.length()).map { a.getString(it) }.toSet()
        }
        val bindingsAccepted = o.optJSONArray("bindings_accepted")?.let { a ->
            (0 until a.length()).map { a.getString(it) }.toSet()
        } ?: emptySet()
        // This local helper is shared by the three rejection lists. A missing key gives an empty
        // list, but each entry needs string "id" and "reason" or the parse throws.
        fun rejections(key: String): List<Rejection> =
            o.optJSONArray(key)?.let { a ->
                (0 until a.length()).map {
                    a.getJSONObject(it).let { rejection ->
                        Rejection(rejection.getString("id"), rejection.getString("reason"))
                    }
                }
            } ?: emptyList()
        // Предупреждения; отсутствие поля = пусто.
        val warnings = o.optJSONArray("warnings")?.let { a ->
            (0 until a.length()).map {
                // event_id and code are mandatory. A missing message takes optString's default
                // instead of throwing.
                val w = a.getJSONObject(it)
                ScanWarning(
                    eventId = w.getString("event_id"),
                    code = w.getString("code"),
                    message = w.optString("message"),
                )
            }
        } ?: emptyList()
        // The first three arguments are positional: "rejected" maps to rejected and
        // "sessions_rejected" maps to sessionsRejected.
        return BatchResponse(
            accepted, rejections("rejected"), rejections("sessions_rejected"),
            bindingsAccepted = bindingsAccepted,
            bindingsRejected = rejections("bindings_rejected"),
            warnings = warnings,
        )
    }
}
