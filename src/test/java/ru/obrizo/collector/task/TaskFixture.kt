/*
 * Builders for the task rows used by the task tests. Every row belongs to the one task TID, and
 * arguments not under test get fixed values.
 */
package ru.obrizo.collector.task

import ru.obrizo.collector.data.ScanEventEntity
import ru.obrizo.collector.data.ScanSource
import ru.obrizo.collector.data.TaskBindingEntity
import ru.obrizo.collector.data.TaskKeyEntity
import ru.obrizo.collector.data.TaskLineEntity
import ru.obrizo.collector.data.newScanEvent
import ru.obrizo.markingcode.Scan

const val TID = "3f2a9c1e-0b4d-4e8a-9f6b-2c7d1e0a5b44"

fun line(no: Int, expected: Double, marked: Boolean = false, pickedQty: Double = 0.0) =
    TaskLineEntity(TID, no, "k$no", "Товар $no", null, null, expected, "шт", marked, pickedQty)

fun key(no: Int, key: String, unitsPerPack: Double? = null, source: String = "onec") =
    TaskKeyEntity(TID, no, key, null, unitsPerPack, source, null)

/**
 * The id joins line, key and time, so the bindings differ by id; each one has source "focus".
 */
fun binding(no: Int, key: String, at: Long = 1, voidedAt: Long? = null) =
    TaskBindingEntity("b$no-$key-$at", TID, no, key, "focus", null, at, voidedAt)

/** The event the app records for this raw scan. */
fun event(raw: String, qty: Int = 1, at: Long = 1, voidedAt: Long? = null): ScanEventEntity =
    newScanEvent(Scan.classify(raw)!!, raw, ScanSource.MANUAL, null, "s1", "dev", null, false, at)
        .copy(quantity = qty, voidedAt = voidedAt)
