/*
 * Another () -> Unit wrapper that calls CollectorViewModel.closeTask on each invocation and does
 * nothing else.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

internal class CloseTaskRefAlt(private val viewModel: CollectorViewModel) : () -> Unit { override fun invoke() { viewModel.closeTask() } }
