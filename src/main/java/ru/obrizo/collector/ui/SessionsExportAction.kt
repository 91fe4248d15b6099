/*
 * Binds one session entry to a callback that asks the view model to export that session by its id.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel
import ru.obrizo.collector.data.SessionWithCount

internal class SessionsExportAction(
    private val vm: CollectorViewModel,
    private val entry: SessionWithCount,
) : () -> Unit {
    override fun invoke() {
        vm.export(entry.session.id)
    }
}
