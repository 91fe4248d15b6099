package ru.obrizo.collector.ui

/**
 * Key function that returns null for every item it receives.
 */
internal object DefaultItemKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
