package ru.obrizo.collector.ui

import ru.obrizo.collector.data.SessionWithCount

// null contentType для всех items.
object NullContentType : (SessionWithCount) -> Any? {
    /**
     * A null type for every row means any row's composition can be reused for any other.
     */
    override fun invoke(item: SessionWithCount): Any? = null
}
