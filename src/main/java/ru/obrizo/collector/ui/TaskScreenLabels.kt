/*
 * Holds the fixed icons and Russian labels of the task screen as top-level composable lambdas,
 * which its toolbar, menu and dialogs pass into slot parameters. Icons, menu entries and dialog
 * titles and bodies use the plain @Composable () -> Unit shape, while button labels use
 * @Composable RowScope.() -> Unit, the receiver type that Material3 buttons give their content
 * slot. No lambda reads state, so each one draws the same output every time it is composed.
 */
package ru.obrizo.collector.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Общее содержимое иконок, кнопок и текстов диалогов экрана заданий.
internal val refreshIcon: @Composable () -> Unit = @Composable {
    // The contentDescription is what screen readers announce for an icon-only button, so each icon
    // here keeps a spoken label.
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Обновить список заданий")
}

internal val moreVertIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "Ещё")
}

internal val manualCodeText: @Composable () -> Unit = @Composable {
    Text("Ввести код вручную")
}

internal val cancelLastText: @Composable () -> Unit = @Composable {
    Text("Отменить последнее")
}

internal val finishMyCollectText: @Composable () -> Unit = @Composable {
    Text("Завершить мой сбор")
}

internal val restartCountText: @Composable () -> Unit = @Composable {
    Text("Начать пересчёт заново")
}

internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Закрыть")
}

/**
 * maxLines = 1 keeps this long label on one row inside its button; with Text's default overflow,
 * text that does not fit is clipped instead of wrapping.
 */
internal val closeAndSendButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Закрыть и отправить", maxLines = 1)
}

internal val finishText: @Composable RowScope.() -> Unit = @Composable {
    Text("Завершить")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
}

internal val finishConfirmText: @Composable () -> Unit = @Composable {
    Text("Завершить мой сбор?")
}

internal val finishWarningText: @Composable () -> Unit = @Composable {
    // Body text of the finish dialog, telling the user that the task stays open until 1С closes it
    // and that later scans start a new collection.
    Text(
        text =
            "Задание останется открытым — его закроет 1С. Новые сканы начнут новый сбор.",
    )
}

internal val restartButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Начать заново")
}

internal val cancelTextButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
}

internal val restartConfirmText: @Composable () -> Unit = @Composable {
    Text("Начать пересчёт заново?")
}

/**
 * Body text of the restart dialog, warning that this user's scans and bindings are cancelled while
 * scans from other ТСД are not affected.
 */
internal val allScansUnbindWarningText: @Composable () -> Unit = @Composable {
    Text(
        text =
            "Все ваши сканы и привязки по этому заданию будут отменены (на сервер уйдёт отмена). Сканы с других ТСД не затрагиваются.",
    )
}

/**
 * Kept to a single line for the same reason as closeAndSendButtonText.
 */
internal val cancelOutlinedText: @Composable RowScope.() -> Unit = @Composable {
    Text("Отменить", maxLines = 1)
}

internal val rowNumberLabel: @Composable () -> Unit = @Composable {
    Text("Номер строки")
}

internal val bindButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Привязать")
}

internal val makeCurrentText: @Composable RowScope.() -> Unit = @Composable {
    Text("Сделать текущей")
}

internal val closeTextButton: @Composable RowScope.() -> Unit = @Composable {
    Text("Закрыть")
}

internal val unbindButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Отвязать")
}

internal val closeTextButtonAlt: @Composable RowScope.() -> Unit = @Composable {
    Text("Закрыть")
}

internal val cancelOutlinedButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
}

internal val closeAndSendButtonAlt: @Composable RowScope.() -> Unit = @Composable {
    Text("Закрыть и отправить")
}

internal val closeTextButtonLast: @Composable RowScope.() -> Unit = @Composable {
    Text("Закрыть")
}
