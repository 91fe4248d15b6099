package ru.obrizo.collector.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun UpdateBanner(
    info: UpdateInfo?,
    onInstall: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null info draws nothing; the early return also smart-casts info to non-null for the Card
    // below.
    when {
        info == null -> return
    }
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text whatever width the two buttons leave, so the buttons keep
            // their size.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Доступно обновление ${info.latestVersion}",
                    style = MaterialTheme.typography.labelLarge,
                )
                // Blank notes add no second line rather than an empty Text.
                if (info.releaseNotes.isNotBlank()) {
                    // Cut to three lines with an ellipsis, so long notes cannot grow the banner.
                    Text(
                        info.releaseNotes,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Button(onClick = onInstall) {
                Text("Обновить")
            }
            TextButton(onClick = onLater) {
                Text("Позже")
            }
        }
    }
}

@Composable
fun UpdateCheckStatus(message: String?, modifier: Modifier = Modifier) {
    when {
        // A null or blank message draws nothing; the return also smart-casts message for Text.
        message.isNullOrBlank() -> return
    }
    Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = modifier)
}

@Composable
fun UpdateCheckButton(
    checking: Boolean,
    info: UpdateInfo?,
    onInstall: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier) {
        // Offer the install action only when an update has been found.
        if (info != null) {
            Button(onClick = onInstall) {
                Text("Обновить")
            }
        }
        // Disabled while checking is true, so it cannot be tapped again during a check.
        OutlinedButton(
            onClick = onClick,
            enabled = !checking,
        ) {
            Text("Проверить обновления")
        }
    }
}
