/*
 * Supplies fixed Russian button captions as composable RowScope lambdas that can be passed
 * directly as button content.
 */
package ru.obrizo.collector.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CameraScannerLabels {
  internal val allowCameraText: @Composable RowScope.() -> Unit = {
    Text(text = "Разрешить камеру")
  }

  internal val closeText: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть")
  }

  /**
   * Limited to one line, so the caption never wraps inside a narrow row.
   */
  internal val noCameraText: @Composable RowScope.() -> Unit = {
    Text(text = "Без камеры", maxLines = 1)
  }
}
