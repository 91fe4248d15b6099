package ru.obrizo.collector.data

/** Тип скана; [code] хранится в [ScanEventEntity.kind]. */
enum class ScanKind(val code: String) {
    /**
     * Codes are matched literally in DAO queries, so renaming one strands existing rows.
     */
    UNIT("unit"),
    AGGREGATE("aggregate"),
    BARCODE("barcode"),
    INVALID("invalid"),
}
