package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

/**
 * Same forwarding as CloseTaskRef, kept as a separate callable type.
 */
internal class CloseTaskRefAlt(private val receiver: CollectorViewModel) : () -> Unit { override fun invoke() { receiver.closeTask() } }
