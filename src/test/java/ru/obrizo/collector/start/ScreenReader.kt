package ru.obrizo.collector.start

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState

/** One thing on the screen: a node of a window's merged semantics tree, and how it reads. */
internal class Item(val root: ViewRootForTest, val node: SemanticsNode, val line: String, val names: List<String>, val isNote: Boolean = false) {
    val bounds: Rect = node.boundsInRoot.let { b ->
        val at = IntArray(2).also { root.view.getLocationInWindow(it) }
        b.translate(at[0].toFloat(), at[1].toFloat())
    }
    val isField get() = node.config.contains(SemanticsProperties.EditableText)
    val isFocused get() = node.config.getOrNull(SemanticsProperties.Focused) == true
    val isClickable get() = node.config.contains(SemanticsActions.OnClick)
}

/** A window of the app (the activity, a dialog, a menu) with what it shows, in reading order. */
internal class Window(val root: ViewRootForTest, val kind: String, val items: List<Item>, val lines: List<String>) {
    val isModal get() = kind == "dialog"
}

/**
 * Reads what the app's windows show from their Compose semantics trees, the way a screen reader
 * does: texts, fields and buttons in order, only what lies inside the screen.
 */
internal object ScreenReader {

    fun read(roots: List<ViewRootForTest>): List<Window> = roots.filter { it.view.isAttachedToWindow && it.view.isShown }.map { root ->
        val items = mutableListOf<Item>()
        val lines = mutableListOf<String>()
        var kind = "screen"
        fun walk(node: SemanticsNode) {
            val c = node.config
            if (c.contains(SemanticsProperties.IsDialog)) kind = "dialog"
            if (c.contains(SemanticsProperties.IsPopup) && kind == "screen") kind = "menu"
            if (c.contains(SemanticsProperties.InvisibleToUser)) return
            val shown = node.boundsInRoot.let { it.width > 0f && it.height > 0f }
            if (shown) describe(node)?.let { (line, names) -> items += Item(root, node, line, names) }
            val scroll = c.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
            if (shown && scroll != null && scroll.value() > 0f) items += note(root, node, "(more above)")
            node.children.forEach(::walk)
            if (shown && scroll != null && scroll.value() < scroll.maxValue()) items += note(root, node, "(more below)")
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        // Things side by side (a row of buttons, a label and its value) share a line.
        var last: Item? = null
        for (item in items) {
            val prev = last
            if (prev != null && !item.isNote && !prev.isNote &&
                item.bounds.top < prev.bounds.bottom && item.bounds.bottom > prev.bounds.top &&
                item.bounds.left >= prev.bounds.right - 1f
            ) {
                lines[lines.lastIndex] = lines.last() + "   " + item.line
            } else {
                lines += item.line
            }
            last = item
        }
        Window(root, kind, items.filter { !it.isNote }, lines)
    }

    private fun note(root: ViewRootForTest, node: SemanticsNode, text: String) = Item(root, node, text, emptyList(), isNote = true)

    /** How a node reads, and the names a person can call it by; null for nodes that show nothing. */
    private fun describe(node: SemanticsNode): Pair<String, List<String>>? {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it.isNotBlank() }
        val descriptions = c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().filter { it.isNotBlank() }
        val names = texts + descriptions
        val label = (texts + descriptions.map { "($it)" }).joinToString(" · ")
        val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
        val toggle = c.getOrNull(SemanticsProperties.ToggleableState)
        val progress = c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)
        val role = c.getOrNull(SemanticsProperties.Role)
        var line = when {
            edit != null -> {
                val value = if (c.contains(SemanticsProperties.Password)) "•".repeat(edit.length) else edit
                "[field${if (label.isEmpty()) "" else " $label"}: \"$value\"${if (c.getOrNull(SemanticsProperties.Focused) == true) " |" else ""}]"
            }
            toggle != null -> {
                val on = toggle == ToggleableState.On
                ((if (role == Role.RadioButton) (if (on) "(•) " else "( ) ") else (if (on) "[x] " else "[ ] ")) + label).trimEnd()
            }
            c.contains(SemanticsActions.OnClick) || c.contains(SemanticsActions.OnLongClick) -> "[${label.ifEmpty { "…" }}]"
            progress != null -> {
                val p = if (progress == ProgressBarRangeInfo.Indeterminate) "(working…)" else
                    "(${((progress.current - progress.range.start) * 100 / (progress.range.endInclusive - progress.range.start).coerceAtLeast(1e-6f)).toInt()}%)"
                if (label.isEmpty()) p else "$label $p"
            }
            label.isNotEmpty() -> label
            else -> return null
        }
        c.getOrNull(SemanticsProperties.StateDescription)?.let { line += " ($it)" }
        if (c.getOrNull(SemanticsProperties.Selected) == true) line += " (selected)"
        if (c.contains(SemanticsProperties.Disabled)) line += " (disabled)"
        c.getOrNull(SemanticsProperties.Error)?.let { line += " (error: $it)" }
        // The line as printed is a name too, for things without a text of their own ("[ ]").
        return line to (names + listOfNotNull(edit?.takeIf { it.isNotBlank() }) + line)
    }

    fun print(windows: List<Window>, out: java.io.PrintStream) {
        for (w in windows) {
            out.println("── ${w.kind} ──")
            w.lines.forEach { out.println("  $it") }
        }
        out.println()
    }

    /**
     * The thing called [name] (exact text first, then a part of it, ignoring case), looked for in
     * the top window first; a dialog hides the windows under it. [nth] picks among equals.
     */
    fun find(windows: List<Window>, name: String, nth: Int = 1, filter: (Item) -> Boolean = { true }): Item {
        val reachable = windows.reversed().let { w -> w.indexOfFirst { it.isModal }.let { if (it < 0) w else w.take(it + 1) } }
        val items = reachable.flatMap { it.items }.filter(filter)
        val matches = items.filter { i -> i.names.any { it == name } }.ifEmpty {
            items.filter { i -> i.names.any { it.equals(name, ignoreCase = true) } }
        }.ifEmpty {
            items.filter { i -> i.names.any { it.contains(name, ignoreCase = true) } }
        }
        // Where a text sits both in a button and beside it, the button is what a person taps.
        val ordered = matches.sortedBy { if (it.isClickable || it.isField) 0 else 1 }
        return ordered.getOrNull(nth - 1)
            ?: throw Usage(if (matches.isEmpty()) "nothing called \"$name\" on the screen" else "only ${matches.size} called \"$name\"")
    }
}
