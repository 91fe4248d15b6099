package ru.obrizo.collector.sync

/** Результат запроса снимка задания и его ETag (может отсутствовать). */
data class TaskFetch(val data: DeviceTaskData, val etag: String?)
