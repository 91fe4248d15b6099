/*
 * Wraps TaskController.closeAndSend so it can be passed where () -> Unit is expected.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.task.TaskController

internal class CloseAndSendRef(private val controller: TaskController) : () -> Unit { override fun invoke() { controller.closeAndSend() } }
