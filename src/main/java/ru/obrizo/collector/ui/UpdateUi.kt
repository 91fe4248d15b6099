/*
 * Renders the app-update state held by AppUpdater in two places: a banner shown only when a
 * release is offered, and a section with the current version, check status and action buttons.
 * Both views collect updater.state with lifecycle awareness and recompose on every new UpdateUi
 * value. User actions go back to the updater through install, dismiss and check. A shared private
 * helper draws download progress, the installing hint and any error, so both views give the same
 * feedback. A required update switches the banner to danger colours and removes the option to
 * postpone.
 */
package ru.obrizo.collector.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.obrizo.collector.update.AppUpdater
import ru.obrizo.collector.update.UpdateInfo
import ru.obrizo.collector.update.UpdateUi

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
                    "Доступно обновление ${info.versionName}",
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

/**
 * Formats the last-check timestamp in the device's current time zone as day.month hour:minute,
 * with no year.
 */
private val fmt = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault())

@Composable
fun UpdateBanner(updater: AppUpdater) {
  val ui by updater.state.collectAsStateWithLifecycle()
  // The banner is drawn only when the state both asks for it and carries an available release; if
  // either is missing, nothing is drawn.
  if (!ui.showBanner) return
  val avail = ui.available ?: return
  val (bg, fg) =
      if (ui.required) Brand.colors.dangerBg to Brand.colors.dangerText
      else Brand.colors.infoBg to Brand.colors.infoText
  Column(Modifier.fillMaxWidth().background(bg).padding(horizontal = 12.dp, vertical = 8.dp)) {
    Text(
        (if (ui.required) "Нужно обновить приложение до " else "Доступна версия ") + avail.versionName,
        color = fg,
        fontWeight = FontWeight.SemiBold)
    Text(
        if (ui.required)
            "Эта версия (${ui.currentVersion}) устарела: сервер может не принять данные. Сканы на ТСД сохранятся."
        else "Сейчас ${ui.currentVersion}. Сканы и задания на ТСД сохранятся.",
        color = fg,
        style = MaterialTheme.typography.bodySmall)
    UpdateProgress(ui)
    // While busy, the whole action row is hidden so install cannot be started twice, while
    // UpdateProgress above keeps showing feedback.
    if (!ui.busy) {
      Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = updater::install) { Text("Установить") }
            // Only an optional update can be postponed; a required one offers install alone.
            if (!ui.required) TextButton(onClick = updater::dismiss) { Text("Позже") }
          }
    }
  }
}

@Composable
fun UpdateSection(updater: AppUpdater) {
  val ui by updater.state.collectAsStateWithLifecycle()
  Text("Приложение", fontWeight = FontWeight.SemiBold)
  Text("Версия ${ui.currentVersion}", style = MaterialTheme.typography.bodyMedium)
  if (!ui.enabled) {
    Text(
        "Отладочная сборка: обновления не проверяются.",
        color = Brand.colors.inkMuted,
        style = MaterialTheme.typography.bodySmall)
    // With updates disabled, the early return skips status, progress and the check button
    // entirely.
    return
  }
  val avail = ui.available
  val checked = ui.checkedAt?.let { " · проверено ${fmt.format(Instant.ofEpochMilli(it))}" } ?: ""
  // Branch order matters: a running check outranks a known release. For example, checking false,
  // available null and checkedAt set gives the up-to-date text with the time suffix.
  val status =
      when {
        ui.checking -> "Проверяем обновления…"
        avail != null -> "Доступна версия ${avail.versionName}$checked"
        ui.checkedAt != null -> "Установлена последняя версия$checked"
        else -> "Обновления ещё не проверяли"
      }
  Text(status, style = MaterialTheme.typography.bodySmall)
  UpdateProgress(ui)
  Row(
      Modifier.padding(top = 4.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top) {
        if (avail != null) Button(onClick = updater::install, enabled = !ui.busy) { Text("Установить") }
        // Disabled while checking or busy, so a second check cannot overlap a running one or a
        // download.
        OutlinedButton(onClick = updater::check, enabled = !ui.checking && !ui.busy) {
          Text("Проверить")
        }
      }
}

@Composable
private fun UpdateProgress(ui: UpdateUi) {
  if (ui.downloadPercent != null) {
    Text("Скачиваем… ${ui.downloadPercent}%", Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.bodySmall)
    // Maps a 0–100 percent to the 0–1 progress range, for example 45 to 0.45; the !! depends on
    // the null test just above.
    LinearProgressIndicator(progress = { ui.downloadPercent!! / 100f },
        Modifier.fillMaxWidth().padding(vertical = 4.dp))
  }
  if (ui.installing)
      Text("Устанавливаем — подтвердите в окне системы", Modifier.padding(top = 4.dp),
          style = MaterialTheme.typography.bodySmall)
  // The error is shown independently of progress and installing, so it can appear together with
  // them.
  ui.error?.let {
    Text(it, Modifier.padding(top = 4.dp), color = Brand.colors.dangerText,
        style = MaterialTheme.typography.bodySmall)
  }
}
