/*
 * Zero-argument callback that writes the captured tally's line number into the lineDialog state
 * holder, so readers of that state recompose.
 */
package ru.obrizo.collector.ui

import androidx.compose.runtime.MutableState

import ru.obrizo.collector.task.LineTally

internal class OpenLineDialog(private val tally: LineTally, private val lineDialog: MutableState<Int?>) : () -> Unit { override fun invoke() { lineDialog.value = tally.line.lineNo } }
