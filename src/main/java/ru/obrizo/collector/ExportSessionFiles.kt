/*
 * Writes export files for a session, passing its events as read once from the DAO rather than
 * observed.
 */
package ru.obrizo.collector

import android.app.Application
import ru.obrizo.collector.data.SessionEntity
import ru.obrizo.collector.export.ExportFiles

internal suspend fun CollectorViewModel.exportSessionFiles(
    ctx: Application,
    session: SessionEntity,
    sessionId: String,
) = ExportFiles.write(ctx, session, dao.eventsOnce(sessionId))
