/*
 * Wraps the view model's camera toggle as a no-argument callback for the panel.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

internal class DiagnosticsPanelToggleCameraAction(
    private val viewModel: CollectorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleCamera()
    }
}
