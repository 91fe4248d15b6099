package ru.obrizo.collector.ui

/**
 * Maps a position to the key of items[index]; throws when index is out of range.
 */
internal class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
