package ru.obrizo.collector.ui

import androidx.compose.runtime.MutableState

import ru.obrizo.collector.task.LineTally

/**
 * Same as OpenLineDialog: stores the tally's line number in the state.
 */
internal class OpenLineDialogAlt(private val tally: LineTally, private val lineDialogDelegate: MutableState<Int?>) : () -> Unit { override fun invoke() { lineDialogDelegate.value = tally.line.lineNo } }
