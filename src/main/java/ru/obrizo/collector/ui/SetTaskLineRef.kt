package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

/**
 * Passes its argument unchanged to setTaskLine, with no range check here.
 */
internal class SetTaskLineRef(private val receiver: CollectorViewModel) : (Int) -> Unit { override fun invoke(p1: Int) { receiver.setTaskLine(p1) } }
