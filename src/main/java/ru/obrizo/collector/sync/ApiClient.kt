/*
 * Sends JSON requests to the collector server over HttpURLConnection for pairing, batch upload and
 * fetching tasks. Every public call goes through request, which opens a fresh connection, adds the
 * bearer token when one is given, and returns the body text with the ETag header. Any status
 * outside 200..299 other than 304 becomes an ApiException carrying the server's detail or title.
 * getTask sends a known etag as If-None-Match and returns null on 304, so the caller keeps its
 * cached task. Request and response bodies are built and parsed by Json, BatchJson and TaskJson.
 */
package ru.obrizo.collector.sync

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.SessionEntity
import ru.obrizo.collector.data.TaskBindingEntity

/** Низкоуровневый клиент API сборщика: pair, batch-upload и задания. Без ретраев/логики. */
class ApiClient(private val baseUrl: String) {

    init {
        // Checked once at construction, so a bad scheme fails here rather than on the first
        // request.
        require(baseUrl.startsWith("https://") || baseUrl.startsWith("http://")) {
            "server url must be http(s)"
        }
    }

    /** POST /api/v1/devices/pair — выдаёт device-token. */
    fun pair(code: String, name: String, model: String): PairResult {
        val body = Json.obj("code" to code, "name" to name, "model" to model)
        // Pairing is the only call without a token; if a field is missing, getString throws
        // JSONException.
        val json = JSONObject(post("/api/v1/devices/pair", body, token = null))
        return PairResult(
            json.getString("device_id"),
            json.getString("tenant_id"),
            json.getString("token"),
        )
    }

    /** POST /api/v1/scan-batches. Бросает ApiException при отказе. */
    fun uploadBatch(
        token: String,
        sessions: List<SessionEntity>,
        events: List<ScanEventEntity>,
        bindings: List<TaskBindingEntity> = emptyList(),
    ): BatchResponse {
        val request = BatchJson.request(sessions, events, bindings)
        return BatchJson.parseResponse(post("/api/v1/scan-batches", request, token))
    }

    /** GET /api/v1/device/tasks — задания, назначенные устройству. */
    fun listTasks(token: String): List<TaskSummary> =
        TaskJson.parseList(request("GET", "/api/v1/device/tasks", null, token).text)

    /**
     * GET /api/v1/device/tasks/{id} c If-None-Match по etag.
     * Null — штатный 304 (полный пакет не передаётся).
     */
    fun getTask(token: String, id: String, etag: String?): TaskFetch? {
        val response = request("GET", "/api/v1/device/tasks/$id", null, token, etag)
        if (response.status == HttpURLConnection.HTTP_NOT_MODIFIED) return null
        return TaskFetch(TaskJson.parseTask(response.text), response.etag)
    }

    private fun post(path: String, body: String, token: String?): String =
        request("POST", path, body, token).text

    private fun request(
        method: String, path: String, body: String?, token: String?,
        ifNoneMatch: String? = null,
    ): Response {
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                // Connect is capped at 15 s; reads get 60 s, which leaves time for large batch
                // responses.
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (ifNoneMatch != null) setRequestProperty("If-None-Match", ifNoneMatch)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = conn.responseCode
            // 304 — успех без тела (ETag совпал).
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) return Response(status, "", ifNoneMatch)
            // errorStream can be null, in which case the text becomes "" through the safe call and
            // orEmpty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw ApiException(status, problemMessage(status, text))
            // The ETag is null when the server sends no such header.
            return Response(status, text, conn.getHeaderField("ETag"))
        } finally {
            // Runs on every exit, including the early 304 return and a thrown ApiException.
            conn.disconnect()
        }
    }

    private fun problemMessage(status: Int, text: String): String {
        val detail = runCatching {
            // runCatching turns a body that is not JSON into an empty detail. For example, status
            // 401 with {"detail":"bad token"} gives "HTTP 401: bad token", while an HTML page with
            // status 502 gives just "HTTP 502".
            JSONObject(text).optString("detail").ifEmpty { JSONObject(text).optString("title") }
        }.getOrNull().orEmpty()
        return "HTTP $status" + if (detail.isNotEmpty()) ": $detail" else ""
    }

    private class Response(val status: Int, val text: String, val etag: String?)
}
