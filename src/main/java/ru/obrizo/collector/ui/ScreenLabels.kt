/*
 * Holds fixed pieces of screen content (label texts, icons and the brand logo), each stored as a
 * composable lambda in a field of one object, so a screen that passes one into a slot reuses the
 * same instance on every recomposition instead of building a new lambda. None reads state or
 * parameters, so each always draws the same thing. Plain () -> Unit fields fit title, text or icon
 * slots, while those with a RowScope receiver fit row-laid slots such as Material 3 button
 * content.
 */
package ru.obrizo.collector.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Stateless composable lambdas shared by the screens in Screens.kt. */
object ScreenLabels {

  /**
   * Shown while the task is still loading.
   */
  internal val loadingTaskTitle: @Composable () -> Unit = {
    Text(
      text = "Загружаем задание…",
    )
  }

  /**
   * Tells the user the server connection is needed only now, since the task then works offline.
   */
  internal val loadingTaskHint: @Composable () -> Unit = {
    Text(
      text = "Нужна связь с сервером только сейчас: дальше задание работает без сети.",
    )
  }

  /**
   * Draws nothing, so a slot given this lambda stays empty while still counting as supplied.
   */
  internal val emptySlot: @Composable () -> Unit = {
  }

  internal val emptySlotAlt: @Composable () -> Unit = {
  }

  /**
   * Icon-only controls depend on this contentDescription for what screen readers announce.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
  }

  /**
   * Calls BrandLogo without passing any arguments.
   */
  internal val logo: @Composable () -> Unit = {
    BrandLogo()
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "Ещё")
  }

  internal val diagnosticsTitle: @Composable () -> Unit = {
    Text(
      text = "Проверка сканера",
    )
  }

  internal val settingsTitle: @Composable () -> Unit = {
    Text(
      text = "Настройки",
    )
  }

  internal val newSessionText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Новый сбор",
    )
  }

  /**
   * The same label text appears in a separate field further down, and each field is its own
   * instance, so editing one leaves the other unchanged.
   */
  internal val sessionExportText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Выгрузить",
    )
  }

  internal val enterText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Ввод",
    )
  }

  internal val finishText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Завершить",
    )
  }

  internal val exportText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Выгрузить",
    )
  }

  internal val undoText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отменить",
    )
  }

  /**
   * Asks whether to finish the collection.
   */
  internal val finishConfirmTitle: @Composable () -> Unit = {
    Text(
      text = "Завершить сбор?",
    )
  }

  /**
   * Repeats the finish label already defined above as a separate instance, alongside the cancel
   * label that follows.
   */
  internal val finishConfirmText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Завершить",
    )
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отмена",
    )
  }

  internal val scanTitle: @Composable () -> Unit = {
    Text(
      text = "Скан",
    )
  }

  internal val quantityLabel: @Composable () -> Unit = {
    Text(
      text = "Количество",
    )
  }

  internal val saveText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Сохранить",
    )
  }

  internal val closeText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Закрыть",
    )
  }

  internal val voidScanText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отменить скан",
    )
  }

  /**
   * Cancel and save labels both appear twice in this object, so a wording change must touch every
   * copy.
   */
  internal val settingsCancelText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отмена",
    )
  }

  internal val settingsSaveText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Сохранить",
    )
  }

  internal val syncNowText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отправить сейчас",
    )
  }

  internal val unpairText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отвязать",
    )
  }

  internal val syncText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отправить",
    )
  }

  /**
   * Holds the bind label that pairs with the unbind label defined above.
   */
  internal val pairText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Привязать",
    )
  }
}
