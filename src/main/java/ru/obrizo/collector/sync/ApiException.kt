package ru.obrizo.collector.sync

import java.io.IOException

/** API-отказ: HTTP-ответ с кодом ошибки. */
class ApiException(val status: Int, message: String) : IOException(message)
