package ru.obrizo.collector.ui

/**
 * Content-type function that returns null for every item it receives.
 */
internal object LineItemsNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
