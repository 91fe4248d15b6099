/*
 * Maps a list position to contentType(items[index]), which may be null; an out-of-range index
 * throws.
 */
package ru.obrizo.collector.ui

internal class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
