/*
 * Renders one row of a lazy session list from an index: the list passes the index, and the
 * instance takes the matching SessionWithCount from items and builds the card from it. Items, the
 * view model and the sync state are fixed at construction, so every index passed in must lie
 * within items or the lookup throws. Taps on the card and on both buttons go to vm through
 * handlers remembered per view model and session.
 */
package ru.obrizo.collector.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import ru.obrizo.collector.CollectorViewModel
import ru.obrizo.collector.data.SessionWithCount
import ru.obrizo.collector.sync.SyncConfig

/**
 * Контент одной строки списка сессий: карточка с названием, временем
 * создания, числом сканов, статусом отправки и кнопками справа.
 * Состояние синхронизации читается внутри карточки.
 */
class SessionItemContent(
    private val items: List<SessionWithCount>,
    private val vm: CollectorViewModel,
    private val syncState: State<SyncConfig>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable(onClick = remember(vm, s) { SessionsOpenSessionAction(vm, s) }),
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the text column take whatever width remains after the two
                // buttons.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = s.session.name, fontWeight = FontWeight.SemiBold)
                    // createdAt is read as epoch milliseconds before formatting.
                    val created = timeFmt.format(Instant.ofEpochMilli(s.session.createdAt))
                    val suffix = buildString {
                        append("$created · сканов: ${s.scanCount}")
                        // A non-null closedAt marks the session as finished; an open session gets
                        // no extra suffix.
                        if (s.session.closedAt != null) append(" · завершён")
                    }
                    Text(
                        text = suffix,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Reading syncState.value here makes this card recompose when the sync config
                    // changes; when not paired, the status appears only while scans are pending.
                    if (syncState.value.paired || s.pendingCount > 0) {
                        // Rejected wins over pending: rejected 1 and pending 3 shows the rejected
                        // text, while pending and rejected both at 0 shows the sent text.
                        val statusText = when {
                            s.rejectedCount > 0 -> "Отклонено сервером: ${s.rejectedCount}"
                            s.pendingCount > 0 -> "Не отправлено: ${s.pendingCount}"
                            else -> "Отправлено на сервер"
                        }
                        Text(
                            text = statusText,
                            color = when {
                                // The colors test the same conditions in the same order as the
                                // text, so label and tint always agree.
                                s.rejectedCount > 0 -> Brand.colors.dangerText
                                s.pendingCount > 0 -> Brand.colors.warningText
                                else -> Brand.colors.verifiedText
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                OutlinedButton(
                    // Opens the session on the Collect screen, ready for scanning.
                    onClick = remember(vm, s) { { vm.openSession(s.session) } },
                    content = {
                        Icon(
                            Icons.Filled.QrCodeScanner,
                            null,
                            tint = Brand.colors.brand,
                        )
                        Text(text = "Выбрать", modifier = Modifier.padding(start = 6.dp))
                    },
                )
                // Same keyed remember as the card click, so the export handler stays stable per
                // session.
                TextButton(
                    onClick = remember(vm, s) { SessionsExportAction(vm, s) },
                    content = ScreenLabels.sessionExportText,
                )
            }
        }
    }
}
