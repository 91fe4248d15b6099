package ru.obrizo.collector.ui

import ru.obrizo.collector.task.TaskController

/**
 * Passes its argument unchanged to chooseTile on the captured controller.
 */
internal class ChooseTileRef(private val receiver: TaskController) : (Int) -> Unit { override fun invoke(p1: Int) { receiver.chooseTile(p1) } }
