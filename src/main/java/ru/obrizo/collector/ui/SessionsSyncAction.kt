/*
 * Wraps the view model's immediate sync as a no-argument callback.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

internal class SessionsSyncAction(
    private val viewModel: CollectorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.syncNow()
    }
}
