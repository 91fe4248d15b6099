/*
 * Adapts a per-item content type function into an index-based lookup over a fixed session list.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.data.SessionWithCount

class ContentTypeAtIndex(
    private val contentType: (SessionWithCount) -> Any?,
    private val items: List<SessionWithCount>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
