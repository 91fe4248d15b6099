/*
 * Wraps TaskController.chooseTile as a one-argument callback, passing the line number unchanged.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.task.TaskController

internal class ChooseTileRef(private val controller: TaskController) : (Int) -> Unit { override fun invoke(lineNo: Int) { controller.chooseTile(lineNo) } }
