/*
 * Lists the possible origins of a scan, each paired with a lowercase string code.
 */
package ru.obrizo.collector.data

/** Источник сканирования. */
enum class ScanSource(val code: String) {
    INTENT("intent"),
    KEYBOARD("keyboard"),
    MANUAL("manual"),
    CAMERA("camera")
}
