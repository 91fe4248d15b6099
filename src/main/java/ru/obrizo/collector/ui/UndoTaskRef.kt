/*
 * Wraps CollectorViewModel.undoTask as a no-argument callback; each call forwards exactly once.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

internal class UndoTaskRef(private val viewModel: CollectorViewModel) : () -> Unit { override fun invoke() { viewModel.undoTask() } }
