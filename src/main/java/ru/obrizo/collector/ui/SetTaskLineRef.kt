/*
 * Wraps CollectorViewModel.setTaskLine as a one-argument callback, passing the line number
 * straight through.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

internal class SetTaskLineRef(private val viewModel: CollectorViewModel) : (Int) -> Unit { override fun invoke(lineNo: Int) { viewModel.setTaskLine(lineNo) } }
