package ru.obrizo.collector.ui

import androidx.compose.runtime.Composable

/**
 * Access to the brand palette from any composable:
 *
 *     val colors = Brand.colors
 *     Text("Title", color = colors.brand)
 *
 * Resolves to the [BrandColors] provided through [LocalBrand].
 */
object Brand {
    val colors: BrandColors
        /**
         * Composable getter, so readable only during composition; yields the nearest LocalBrand
         * value.
         */
        @Composable get() = LocalBrand.current
}
