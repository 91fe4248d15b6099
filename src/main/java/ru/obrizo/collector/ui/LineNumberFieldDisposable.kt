/*
 * Compose effect cleanup: when the effect is disposed, onFocus receives false, so the caller hears
 * about the end of the effect.
 */
package ru.obrizo.collector.ui

import androidx.compose.runtime.DisposableEffectResult

internal class LineNumberFieldDisposable(private val onFocus: (Boolean) -> Unit) : DisposableEffectResult { override fun dispose() { onFocus(false) } }
