/*
 * Defines three fixed string codes for binding sources: sheet, tile and focus.
 */
package ru.obrizo.collector.data

object BindingSource {
    const val SHEET = "sheet"
    const val TILE = "tile"
    const val FOCUS = "focus"
}
