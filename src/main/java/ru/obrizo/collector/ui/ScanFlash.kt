/*
 * Shows a short full-screen colour flash to confirm a scan, and maps scan kinds to colour pairs
 * from Brand.colors. ScanFlashOverlay treats Flash.id as a System.nanoTime stamp. That id decides
 * whether the flash is still fresh, and it also keys the remembered Animatable and the
 * LaunchedEffect, so every new id restarts the fade. toneColors returns a softer background and
 * text pair for the same kinds.
 */
package ru.obrizo.collector.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Как долго скан считается свежим; более старый не показывается. */
private const val FRESH_NS = 1_500_000_000L

/** Полноэкранное подтверждение скана: яркий цвет по [FlashKind], после паузы 250 мс гаснет за 450 мс. */
@Composable
internal fun ScanFlashOverlay(flash: Flash?) {
    if (flash == null) return
    // Age is measured on the nanoTime clock. For example, an id stamped 2 s ago gives
    // 2_000_000_000 > 1_500_000_000, so nothing is drawn on a later recomposition.
    if (System.nanoTime() - flash.id > FRESH_NS) return
    val alpha = remember(flash.id) { Animatable(0.92f) }
    LaunchedEffect(flash.id) {
        // Resets to full opacity, so a repeated flash starts visible.
        alpha.snapTo(0.92f)
        // The fade finishes 700 ms after it starts (250 + 450), well inside the 1.5 s freshness
        // window.
        alpha.animateTo(0f, tween(durationMillis = 450, delayMillis = 250))
    }
    // Once the alpha reaches zero, the box is no longer composed.
    if (alpha.value <= 0f) return

    val colors = Brand.colors
    val (container, content) = when (flash.kind) {
        FlashKind.OK -> colors.scanOk to colors.onScan
        FlashKind.BARCODE -> colors.scanBarcode to colors.onScan
        // ATTENTION uses the duplicate colours and its own text colour, while the other kinds
        // share onScan.
        FlashKind.ATTENTION -> colors.scanDuplicate to colors.onScanDuplicate
        FlashKind.ERROR -> colors.scanError to colors.onScan
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(alpha.value)
            .background(container),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = flash.title,
            color = content,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(24.dp),
        )
    }
}

/** Пара (фон, основной цвет текста) для тона скана. */
@Composable
internal fun toneColors(kind: FlashKind?): Pair<Color, Color> {
    val colors = Brand.colors
    return when (kind) {
        // With no kind, the neutral surface and ink colours are returned.
        null -> colors.surface2 to colors.ink
        FlashKind.OK -> colors.verifiedBg to colors.verifiedText
        FlashKind.BARCODE -> colors.infoBg to colors.infoText
        FlashKind.ATTENTION -> colors.warningBg to colors.warningText
        FlashKind.ERROR -> colors.dangerBg to colors.dangerText
    }
}
