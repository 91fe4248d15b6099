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
object `ComposableSingletons$ScreensKt` {

  /**
   * Shown while the task is still loading.
   */
  internal val `lambda$-906520995`: @Composable () -> Unit = {
    Text(
      text = "Загружаем задание…",
    )
  }

  /**
   * Tells the user the server connection is needed only now, since the task then works offline.
   */
  internal val `lambda$-621385092`: @Composable () -> Unit = {
    Text(
      text = "Нужна связь с сервером только сейчас: дальше задание работает без сети.",
    )
  }

  /**
   * Draws nothing, so a slot given this lambda stays empty while still counting as supplied.
   */
  internal val `lambda$-2047064607`: @Composable () -> Unit = {
  }

  internal val `lambda$1896305811`: @Composable () -> Unit = {
  }

  /**
   * Icon-only controls depend on this contentDescription for what screen readers announce.
   */
  internal val `lambda$-1261257336`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
  }

  /**
   * Calls BrandLogo without passing any arguments.
   */
  internal val `lambda$865610054`: @Composable () -> Unit = {
    BrandLogo()
  }

  internal val `lambda$-1991380065`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "Ещё")
  }

  internal val `lambda$282421270`: @Composable () -> Unit = {
    Text(
      text = "Проверка сканера",
    )
  }

  internal val `lambda$1814859199`: @Composable () -> Unit = {
    Text(
      text = "Настройки",
    )
  }

  internal val `lambda$769369967`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Новый сбор",
    )
  }

  /**
   * The same label text appears in a separate field further down, and each field is its own
   * instance, so editing one leaves the other unchanged.
   */
  internal val `lambda$-1395491165`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Выгрузить",
    )
  }

  internal val `lambda$-591481658`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Ввод",
    )
  }

  internal val `lambda$127440362`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Завершить",
    )
  }

  internal val `lambda$-655785229`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Выгрузить",
    )
  }

  internal val `lambda$1851838025`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отменить",
    )
  }

  /**
   * Asks whether to finish the collection.
   */
  internal val `lambda$1275838214`: @Composable () -> Unit = {
    Text(
      text = "Завершить сбор?",
    )
  }

  /**
   * Repeats the finish label already defined above as a separate instance, alongside the cancel
   * label that follows.
   */
  internal val `lambda$-1701553601`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Завершить",
    )
  }

  internal val `lambda$227378625`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отмена",
    )
  }

  internal val `lambda$-31540627`: @Composable () -> Unit = {
    Text(
      text = "Скан",
    )
  }

  internal val `lambda$-606612199`: @Composable () -> Unit = {
    Text(
      text = "Количество",
    )
  }

  internal val `lambda$164022721`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Сохранить",
    )
  }

  internal val `lambda$-1708045686`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Закрыть",
    )
  }

  internal val `lambda$-784029245`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отменить скан",
    )
  }

  /**
   * Cancel and save labels both appear twice in this object, so a wording change must touch every
   * copy.
   */
  internal val `lambda$158335333`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отмена",
    )
  }

  internal val `lambda$-443742682`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Сохранить",
    )
  }

  internal val `lambda$-1094911432`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отправить сейчас",
    )
  }

  internal val `lambda$1660826209`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отвязать",
    )
  }

  internal val `lambda$-1729667656`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отправить",
    )
  }

  /**
   * Holds the bind label that pairs with the unbind label defined above.
   */
  internal val `lambda$300829263`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Привязать",
    )
  }
}
