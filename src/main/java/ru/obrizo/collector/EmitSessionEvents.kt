package ru.obrizo.collector

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import ru.obrizo.collector.data.ScanEventEntity

// Without an open session the collector gets an empty list.
internal suspend fun CollectorViewModel.emitSessionEvents(
    collector: FlowCollector<List<ScanEventEntity>>,
    sessionId: String?,
) = collector.emitAll(if (sessionId == null) flowOf(emptyList()) else dao.events(sessionId))
