/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.obrizo.collector.ui

object CollectItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
