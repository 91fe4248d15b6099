package ru.obrizo.collector.ui

import ru.obrizo.collector.data.SessionWithCount

/**
 * Ключ элемента LazyColumn по индексу: применяет `key` к элементу списка.
 */
class KeyAtIndex(
    private val key: (SessionWithCount) -> Any,
    private val items: List<SessionWithCount>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and key must return distinct values, since LazyColumn
     * rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
