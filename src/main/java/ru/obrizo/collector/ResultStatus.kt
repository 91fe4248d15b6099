/*
 * Enumerates four result statuses: OK, barcode, duplicate and error.
 */
package ru.obrizo.collector

enum class ResultStatus { OK, BARCODE, DUPLICATE, ERROR }
