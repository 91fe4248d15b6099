/*
 * Wraps CollectorViewModel.toggleCamera as a () -> Unit callback, forwarding each call once.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

internal class ToggleCameraRef(private val viewModel: CollectorViewModel) : () -> Unit { override fun invoke() { viewModel.toggleCamera() } }
