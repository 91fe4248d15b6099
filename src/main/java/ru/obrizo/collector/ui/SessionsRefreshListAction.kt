/*
 * Wraps the task controller's list refresh as a no-argument callback.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.task.TaskController

internal class SessionsRefreshListAction(
    private val controller: TaskController,
) : () -> Unit {
    override fun invoke() {
        controller.refreshList()
    }
}
