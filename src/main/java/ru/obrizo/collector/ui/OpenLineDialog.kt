package ru.obrizo.collector.ui

import androidx.compose.runtime.MutableState

import ru.obrizo.collector.task.LineTally

/**
 * Reads the line number at call time and stores it in the dialog state.
 */
internal class OpenLineDialog(private val tally: LineTally, private val lineDialogDelegate: MutableState<Int?>) : () -> Unit { override fun invoke() { lineDialogDelegate.value = tally.line.lineNo } }
