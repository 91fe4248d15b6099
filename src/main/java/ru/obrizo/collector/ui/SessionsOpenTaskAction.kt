/*
 * A callback that takes a task id string and passes it to the view model to open.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel

internal class SessionsOpenTaskAction(
    private val viewModel: CollectorViewModel,
) : (String) -> Unit {
    override fun invoke(taskId: String) {
        viewModel.openTask(taskId)
    }
}
