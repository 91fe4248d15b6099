/*
 * Builds the app's Compose theme from two brand palettes, variable-weight font families, a type
 * scale, a shape set and a Material 3 color scheme derived from the palette. ObrizoTheme picks the
 * light or dark palette from a single flag and publishes it through LocalBrand. It then wraps the
 * content in MaterialTheme using the scheme built by scheme(). Brand tokens with no Material role
 * are read from LocalBrand, while TsdCount and CodeStyle are applied directly by callers. The
 * file-wide opt-in lets the declarations below use APIs marked ExperimentalTextApi.
 */
@file:OptIn(ExperimentalTextApi::class)

package ru.obrizo.collector.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import ru.obrizo.collector.R

/**
 * The colors are passed by position, so their order must match the BrandColors constructor
 * parameters. Inserting or moving one entry shifts every later token.
 */
val LightBrand = BrandColors(
    Color(0xFFF4F6F8),
    Color(0xFFFFFFFF),
    Color(0xFFE9EDF1),
    Color(0xFFD5DCE4),
    Color(0xFF8A97A8),
    Color(0xFF13233A),
    Color(0xFF4A5A6E),
    Color(0xFF5B6B7F),
    Color(0xFF13233A),
    Color(0xFF157F56),
    Color(0xFFE2F3EA),
    Color(0xFF0F6B47),
    Color(0xFFE3A21A),
    Color(0xFFFBF0D6),
    Color(0xFF7A5000),
    Color(0xFFC2352B),
    Color(0xFFFBE4E1),
    Color(0xFF9E2A21),
    Color(0xFF1F5FBF),
    Color(0xFFE3EDFB),
    Color(0xFF1A4E9E),
    Color(0xFF6B4FC8),
    Color(0xFFEEEAFB),
    Color(0xFF553BAE),
)

/**
 * Keep this list slot for slot with LightBrand, because scheme() reads the same fields from
 * whichever palette is chosen. The ninth entry is the same color in both palettes, so that token
 * does not change between modes.
 */
val DarkBrand = BrandColors(
    Color(0xFF0C1522),
    Color(0xFF13233A),
    Color(0xFF1C2F48),
    Color(0xFF2A3F5C),
    Color(0xFF5D7290),
    Color(0xFFEEF2F6),
    Color(0xFFA9B6C6),
    Color(0xFF8796AA),
    Color(0xFF13233A),
    Color(0xFF3DDC97),
    Color(0xFF12372A),
    Color(0xFF7BE8B6),
    Color(0xFFF2B84B),
    Color(0xFF3A2C0E),
    Color(0xFFF6CD7A),
    Color(0xFFFF7A6E),
    Color(0xFF3D1714),
    Color(0xFFFFB3AB),
    Color(0xFF7EB0FF),
    Color(0xFF142A4D),
    Color(0xFFA9C9FF),
    Color(0xFFB5A3FF),
    Color(0xFF2A2150),
    Color(0xFFCFC4FF),
)

/**
 * This is static, so a new value recomposes the whole subtree. Outside ObrizoTheme, reads get
 * LightBrand.
 */
val LocalBrand = staticCompositionLocalOf { LightBrand }

// Семейства шрифтов с вариативной осью (wght) — один шрифтовой ресурс на семейство,
// вес задаётся из FontWeight.
val Onest = FontFamily(
    Font(R.font.onest, FontWeight(400), variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.onest, FontWeight(500), variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.onest, FontWeight(600), variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.onest, FontWeight(700), variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * Only weights 400, 500 and 700 are declared here. Any other weight requested with this family is
 * resolved by Compose font matching to one of these three entries. CodeStyle sets no weight, so it
 * takes the default normal (400) entry.
 */
val Mono = FontFamily(
    Font(R.font.jetbrains_mono, FontWeight(400), variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.jetbrains_mono, FontWeight(500), variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.jetbrains_mono, FontWeight(700), variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * The size and line height are in sp, and tracking is in em, so letter spacing scales with the
 * font size. For example, style(48, 52, 700, -0.02) gives about -0.96sp of spacing at 48sp. The
 * weight selects the Onest entry declared with that weight.
 */
private fun style(size: Int, line: Int, weight: Int, tracking: Double = 0.0) = TextStyle(
    fontFamily = Onest,
    fontSize = size.sp,
    lineHeight = line.sp,
    fontWeight = FontWeight(weight),
    letterSpacing = tracking.em,
)

// Весь шрифт — Onest; «моно» только для кодов/цифр/идентификаторов.
private val TsdTypography = Typography(
    displayLarge = style(48, 52, 700, -0.02),
    displayMedium = style(40, 44, 700),
    displaySmall = style(40, 44, 700),
    headlineLarge = style(32, 38, 700, -0.015),
    headlineMedium = style(26, 32, 700),
    headlineSmall = style(22, 28, 700),
    titleLarge = style(22, 28, 700),
    titleMedium = style(20, 26, 600),
    titleSmall = style(18, 26, 600),
    bodyLarge = style(18, 26, 400),
    bodyMedium = style(18, 26, 400),
    bodySmall = style(18, 24, 400),
    labelLarge = style(18, 24, 600),
    labelMedium = style(18, 24, 600),
    labelSmall = style(18, 24, 600),
)

// Крупная запись счётчика, цифры табличной ширины
val TsdCount = TextStyle(
    fontFamily = Onest,
    fontSize = 40.sp,
    lineHeight = 44.sp,
    fontWeight = FontWeight.Bold,
    fontFeatureSettings = "tnum",
)

// Моно — для кодов и идентификаторов
val CodeStyle = TextStyle(
    fontFamily = Mono,
    fontSize = 18.sp,
    lineHeight = 24.sp,
)

/**
 * Components choose a corner size by their Material shape token. The two smallest tokens share
 * 6dp, medium is 10dp, and the two largest share 16dp.
 */
private val BrandShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(16.dp),
)

/**
 * This maps palette fields onto Material roles; roles not passed keep the library defaults. The
 * primary, onPrimary, onSecondary and onError values are literals, not palette fields. In dark
 * mode those literals equal DarkBrand's first and tenth entries, and in light mode primary equals
 * LightBrand's sixth entry, so editing the palettes does not update them. The light branch uses
 * surface1 for every container level except the highest. The dark branch steps from surface0
 * through surface1 to surface2.
 */
private fun scheme(b: BrandColors, dark: Boolean): ColorScheme =
    if (dark) darkColorScheme(
        primary = Color(0xFF3DDC97),
        onPrimary = Color(0xFF0C1522),
        primaryContainer = b.verifiedBg,
        onPrimaryContainer = b.verifiedText,
        secondary = b.info,
        onSecondary = Color(0xFF0C1522),
        secondaryContainer = b.surface2,
        onSecondaryContainer = b.ink,
        surface = b.surface0,
        onSurface = b.ink,
        surfaceVariant = b.surface2,
        onSurfaceVariant = b.inkMuted,
        background = b.surface0,
        onBackground = b.ink,
        error = b.danger,
        onError = Color(0xFF0C1522),
        errorContainer = b.dangerBg,
        onErrorContainer = b.dangerText,
        outline = b.borderStrong,
        outlineVariant = b.border,
        surfaceContainerLowest = b.surface0,
        surfaceContainerLow = b.surface1,
        surfaceContainer = b.surface1,
        surfaceContainerHigh = b.surface2,
        surfaceContainerHighest = b.surface2,
    ) else lightColorScheme(
        primary = Color(0xFF13233A),
        onPrimary = Color.White,
        primaryContainer = b.verifiedBg,
        onPrimaryContainer = b.verifiedText,
        secondary = b.info,
        onSecondary = Color.White,
        secondaryContainer = b.surface2,
        onSecondaryContainer = b.ink,
        surface = b.surface0,
        onSurface = b.ink,
        surfaceVariant = b.surface2,
        onSurfaceVariant = b.inkMuted,
        background = b.surface0,
        onBackground = b.ink,
        error = b.danger,
        onError = Color.White,
        errorContainer = b.dangerBg,
        onErrorContainer = b.dangerText,
        outline = b.borderStrong,
        outlineVariant = b.border,
        surfaceContainerLowest = b.surface1,
        surfaceContainerLow = b.surface1,
        surfaceContainer = b.surface1,
        surfaceContainerHigh = b.surface1,
        surfaceContainerHighest = b.surface2,
    )

/**
 * The dark flag defaults to the system setting; pass a value explicitly to force a mode.
 */
@Composable
fun ObrizoTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The same flag chooses both the palette and the scheme branch, so LocalBrand and
    // MaterialTheme colors always come from the same mode.
    val brand = if (dark) DarkBrand else LightBrand
    CompositionLocalProvider(
        LocalBrand provides brand,
        // Минимальный размер области касания — 56dp.
        LocalMinimumInteractiveComponentSize provides 56.dp,
    ) {
        // scheme() runs again on each recomposition of ObrizoTheme. The typography and shapes are
        // shared top-level values that stay the same in both modes.
        MaterialTheme(
            colorScheme = scheme(brand, dark),
            typography = TsdTypography,
            shapes = BrandShapes,
            content = content,
        )
    }
}
