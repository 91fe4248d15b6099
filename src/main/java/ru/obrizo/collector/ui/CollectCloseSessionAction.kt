/*
 * Wraps the view model's session close call as a no-argument callback.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

internal class CollectCloseSessionAction(
    private val viewModel: CollectorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeSession()
    }
}
