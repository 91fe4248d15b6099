/*
 * Binds one session entry to a callback that opens that exact session through the view model.
 */
package ru.obrizo.collector.ui

import ru.obrizo.collector.CollectorViewModel
import ru.obrizo.collector.data.SessionWithCount

internal class SessionsOpenSessionAction(
    private val vm: CollectorViewModel,
    private val entry: SessionWithCount,
) : () -> Unit {
    override fun invoke() {
        vm.openSession(entry.session)
    }
}
