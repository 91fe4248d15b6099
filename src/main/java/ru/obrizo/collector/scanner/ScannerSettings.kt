package ru.obrizo.collector.scanner

import ru.obrizo.markingcode.ParseOptions

/** Настройки приёма сканов: интент, формат пакета и режим эмуляции клавиатуры. */
data class ScannerSettings(
    val intentAction: String = UROVO.intentAction,
    val stringExtra: String = UROVO.stringExtra,
    val bytesExtra: String = UROVO.bytesExtra,
    val symbologyExtra: String = UROVO.symbologyExtra,
    /** Сканер настроен как HID-клавиатура (keyboard wedge). */
    val keyboardWedge: Boolean = true,
    /** Какой символ сканер присылает вместо GS-разделителя (пусто — без подстановки). */
    val gsPlaceholder: String = "",
    /** Звуковой сигнал при успешном приёме. Вкл. по умолчанию. */
    val sound: Boolean = true,
    /** Сканирование камерой телефона. */
    val camera: Boolean = false,
) {
    /** Параметры разбора кода: gsPlaceholder из настроек, если он задан. */
    fun parseOptions(): ParseOptions = ParseOptions(
        listOf(gsPlaceholder).filter { it.isNotEmpty() },
    )

    /**
     * UROVO supplies every constructor default, so a fresh ScannerSettings, and any key missing
     * from storage, uses it.
     */
    companion object {
        /** Пресеты приёма сканов для известных сканеров. */
        val UROVO = Preset("Urovo", "android.intent.ACTION_DECODE_DATA",
            "barcode_string", "barcode", "barcodeType")
        // The action sits in this app's own package, so the scanner must be set to broadcast
        // exactly this string.
        val ZEBRA = Preset("Zebra", "ru.obrizo.collector.SCAN",
            "com.symbol.datawedge.data_string", "",
            "com.symbol.datawedge.label_type")

        val PRESETS = listOf(UROVO, ZEBRA)
    }
}
