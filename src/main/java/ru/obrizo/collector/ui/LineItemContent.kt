/*
 * Renders one lazy-list row for a task line: it casts items[index] to LineTally, where any other
 * item type throws, and passes that tally with the tally list's shipment to LineRow.
 */
package ru.obrizo.collector.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import ru.obrizo.collector.task.LineTally
import ru.obrizo.collector.task.TaskController
import ru.obrizo.collector.task.TaskTally

/**
 * A row counts as focused only when the controller's focusLineNo is non-null and equal to this
 * line's number. Tap and long press both store that number in lineDialog, and remember(tally)
 * keeps the same lambdas until the tally changes.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class LineItemContent(private val items: List<Any>, private val tl: TaskTally, private val c: TaskController, private val lineDialog: MutableState<Int?>) { @Composable operator fun invoke(scope: LazyItemScope, index: Int) { val tally = items[index] as LineTally; val shipment = tl.shipment; val lineNo = tally.line.lineNo; val focusLineNo = c.focusLineNo; val isFocused = focusLineNo != null && lineNo == focusLineNo; val onLongClick = remember(tally) { { lineDialog.value = tally.line.lineNo } }; val onClick = remember(tally) { { lineDialog.value = tally.line.lineNo } }; LineRow(tally, shipment, isFocused, Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)) } }
