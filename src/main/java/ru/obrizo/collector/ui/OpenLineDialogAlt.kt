/*
 * Callback that reads tally.line.lineNo on each call and assigns it to lineDialog's value, leaving
 * any earlier value replaced.
 */
package ru.obrizo.collector.ui

import androidx.compose.runtime.MutableState

import ru.obrizo.collector.task.LineTally

internal class OpenLineDialogAlt(private val tally: LineTally, private val lineDialog: MutableState<Int?>) : () -> Unit { override fun invoke() { lineDialog.value = tally.line.lineNo } }
