/*
 * Turns a parsed Scan into a new events row that is not voided, with a random UUID id, quantity 1
 * and the default pending sync state, copying only the fields the scan's variant carries.
 */
package ru.obrizo.collector.data

import java.util.UUID
import ru.obrizo.markingcode.Kind
import ru.obrizo.markingcode.Scan

fun newScanEvent(
    scan: Scan,
    raw: String,
    source: ScanSource,
    symbology: String?,
    sessionId: String,
    device: String,
    location: String?,
    duplicate: Boolean,
    now: Long = System.currentTimeMillis(),
): ScanEventEntity {
    // This is null for Barcode and Invalid scans, which leaves serial, sscc, cis and canonical
    // null and both crypto and reconstructed flags false.
    val marking = (scan as? Scan.Marking)?.code
    // Empty strings become null. gtin falls back to the barcode's gtin14 when the marking has no
    // GTIN, and location is trimmed, so a blank value such as "  " is stored as null.
    return ScanEventEntity(
        id = UUID.randomUUID().toString(),
        sessionId = sessionId,
        scannedAt = now,
        source = source.code,
        device = device,
        raw = raw,
        symbology = symbology,
        kind = when (scan) {
            is Scan.Marking -> if (marking!!.kind == Kind.UNIT) ScanKind.UNIT.code else ScanKind.AGGREGATE.code
            is Scan.Barcode -> ScanKind.BARCODE.code
            is Scan.Invalid -> ScanKind.INVALID.code
        },
        gtin = marking?.gtin?.takeIf { it.isNotEmpty() } ?: (scan as? Scan.Barcode)?.gtin14,
        serial = marking?.serial?.takeIf { it.isNotEmpty() },
        sscc = marking?.sscc?.takeIf { it.isNotEmpty() },
        cis = marking?.cis,
        canonical = marking?.canonical,
        barcode = (scan as? Scan.Barcode)?.normalized,
        hasCryptoTail = marking?.hasCryptoTail ?: false,
        reconstructed = marking?.reconstructed ?: false,
        error = (scan as? Scan.Invalid)?.reason?.name,
        location = location?.trim()?.ifEmpty { null },
        quantity = 1,
        duplicate = duplicate,
        voidedAt = null,
        itemKey = scan.key
    )
}
