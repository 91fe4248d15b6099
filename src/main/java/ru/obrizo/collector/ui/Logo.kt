/*
 * Draws the brand mark and the full logo with Compose. BrandMark paints grid cells and a check
 * stroke on a Canvas, with every length a multiple of one cell, so the mark scales with its size.
 * BrandLogo derives that size from its font size and sets the mark beside a two-colour caption in
 * one row.
 */
package ru.obrizo.collector.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Знак «Маркировка просто»: сетка Data Matrix 10×10 с галочкой подтверждения,
 * отрисованная канвой в цветах палитры бренда.
 */
@Composable
fun BrandMark(size: Dp, modifier: Modifier = Modifier) {
    val p = Brand.colors
    val ink = p.ink
    val verified = p.verified
    Canvas(modifier.size(size)) {
        // Cell size comes from width alone, so the grid assumes a square canvas: a 100 px wide
        // canvas gives 10 px cells.
        val c = this.size.width / 10f   // сторона клетки сетки 10×10
        fun cell(x: Int, y: Int, w: Int = 1, h: Int = 1) = drawRect(
            ink, Offset(x * c, y * c), Size(w * c, h * c))
        // Сплошные Finder-стороны (лево/низ) + альтернирующие Timing-стороны (верх/право).
        cell(0, 0, 1, 10); cell(0, 9, 10, 1)
        // Column 0 already belongs to the solid left side, so the top row alternates from a gap at
        // column 1.
        listOf(2, 4, 6, 8).forEach { col -> cell(col, 0) }
        // Row 9 belongs to the solid bottom, so rows 0 and 8 of this column stay empty.
        listOf(1, 3, 5, 7).forEach { row -> cell(9, row) }
        // Галочка подтверждения.
        drawPath(
            path = Path().apply {
                // In cell units the check runs (2.7, 5.3) → (4.5, 7.1) → (7.7, 3.1), drawn 1.3
                // cells thick.
                moveTo(2.7f * c, 5.3f * c); lineTo(4.5f * c, 7.1f * c); lineTo(7.7f * c, 3.1f * c)
            },
            color = verified, style = Stroke(1.3f * c, cap = StrokeCap.Square, join = StrokeJoin.Miter),
        )
    }
}

/**
 * Полный логотип: знак + надпись «Маркировка просто» в одну строку.
 * [fontSize] в sp задаёт габариты; размер знака считается от него в dp.
 */
@Composable
fun BrandLogo(modifier: Modifier = Modifier, fontSize: Int = 18) {
    val p = Brand.colors
    // For the default 18 sp this gives 18 × 1.7 × 0.72 = 22.032 dp, about 4.4 dp of padding and a
    // 7.3 dp spacer.
    val markDp = (fontSize * 1.7f * 0.72f).dp
    Row(modifier.padding(vertical = markDp / 5), verticalAlignment = Alignment.CenterVertically) {
        BrandMark(size = markDp)
        Spacer(Modifier.width(markDp / 3))
        // The trailing space in the first span separates the two words.
        Text(buildAnnotatedString {
            withStyle(SpanStyle(color = p.ink, fontWeight = FontWeight.Bold)) { append("Маркировка ") }
            withStyle(SpanStyle(color = p.verified, fontWeight = FontWeight.Normal)) { append("просто") }
        }, fontFamily = Onest, fontSize = fontSize.sp, softWrap = false, maxLines = 1)
    }
}
