/*
 * Stores the quantity only when it is positive, but requests sync in every case.
 */
package ru.obrizo.collector

internal suspend fun CollectorViewModel.setQuantityAndSync(eventId: String, quantity: Int) {
    if (quantity > 0) dao.setQuantity(eventId, quantity)
    requestSync()
}
