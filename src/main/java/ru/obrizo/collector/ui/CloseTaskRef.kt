/*
 * Wraps CollectorViewModel.closeTask as a () -> Unit callback that holds the view model.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

internal class CloseTaskRef(private val viewModel: CollectorViewModel) : () -> Unit { override fun invoke() { viewModel.closeTask() } }
