package ru.obrizo.collector.ui

/**
 * Maps a position to the key of items[p1]; throws when p1 is out of range.
 */
internal class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(p1: Int): Any = key(items[p1]) }
