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
internal class Item(
    val root: ViewRootForTest,
    val node: SemanticsNode,
    val line: String,
    val names: List<String>,
    val isNote: Boolean = false,
    edge: Int = 0,
) {
    /** Where it is in its window; a note sits on its list's top (-1) or bottom (1) edge. */
    val bounds: Rect = node.boundsInRoot.let { b ->
        val at = IntArray(2).also { root.view.getLocationInWindow(it) }
        val r = b.translate(at[0].toFloat(), at[1].toFloat())
        when (edge) {
            -1 -> Rect(r.left, r.top - 0.5f, r.right, r.top - 0.5f)
            1 -> Rect(r.left, r.bottom - 0.5f, r.right, r.bottom - 0.5f)
            else -> r
        }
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
        var kind = "screen"
        fun walk(node: SemanticsNode) {
            val c = node.config
            if (c.contains(SemanticsProperties.IsDialog)) kind = "dialog"
            if (c.contains(SemanticsProperties.IsPopup) && kind == "screen") kind = "menu"
            if (c.contains(SemanticsProperties.InvisibleToUser)) return
            val shown = node.boundsInRoot.let { it.width > 0f && it.height > 0f }
            if (shown) describe(node)?.let { (line, names) -> items += Item(root, node, line, names) }
            val scroll = c.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
            if (shown && scroll != null && scroll.value() > 0f) items += note(root, node, "(more above)", atTop = true)
            if (shown && scroll != null && scroll.value() < scroll.maxValue()) items += note(root, node, "(more below)", atTop = false)
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        val shown = items.filter { !it.isNote }.sortedWith(compareBy({ it.bounds.top }, { it.bounds.left }))
        Window(root, kind, shown, lines(items, root.view.resources.displayMetrics.density))
    }

    /**
     * Reading order as the eye takes it: top to bottom, and things side by side (a row of buttons,
     * a label and its value) on one line, left to right.
     */
    private fun lines(items: List<Item>, density: Float): List<String> {
        val lines = mutableListOf<MutableList<Item>>()
        for (item in items.sortedWith(compareBy({ it.bounds.top }, { it.bounds.left }))) {
            val line = lines.lastOrNull()
            val first = line?.first()
            if (first != null && !item.isNote && !first.isNote &&
                item.bounds.center.y in first.bounds.top..first.bounds.bottom && first.bounds.height < 150 * density
            ) {
                line += item
            } else {
                lines += mutableListOf(item)
            }
        }
        return lines.map { line -> line.sortedBy { it.bounds.left }.joinToString("   ") { it.line } }
    }

    /** A note at the top or bottom edge of a list that scrolls further. */
    private fun note(root: ViewRootForTest, node: SemanticsNode, text: String, atTop: Boolean) =
        Item(root, node, text, emptyList(), isNote = true, edge = if (atTop) -1 else 1)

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
            // A text of several lines keeps to the indent.
            w.lines.forEach { out.println("  " + it.replace("\n", "\n  ")) }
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
        // Runs of spaces count as one, as they read on the screen.
        val space = Regex("\\s+")
        val wanted = name.replace(space, " ")
        fun Item.named(match: (String) -> Boolean) = names.any { match(it.replace(space, " ")) }
        val matches = items.filter { it.named { n -> n == wanted } }.ifEmpty {
            items.filter { it.named { n -> n.equals(wanted, ignoreCase = true) } }
        }.ifEmpty {
            items.filter { it.named { n -> n.contains(wanted, ignoreCase = true) } }
        }
        // Where a text sits both in a button and beside it, the button is what a person taps.
        val ordered = matches.sortedBy { if (it.isClickable || it.isField) 0 else 1 }
        return ordered.getOrNull(nth - 1)
            ?: throw Usage(if (matches.isEmpty()) "nothing called \"$name\" on the screen" else "only ${matches.size} called \"$name\"")
    }
}
