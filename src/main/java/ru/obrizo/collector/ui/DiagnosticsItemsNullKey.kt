package ru.obrizo.collector.ui

/**
 * Ignores its argument and returns null for every item.
 */
object DiagnosticsItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
