/*
 * Disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.example.solarapp.ui.screens.despacho

import androidx.compose.runtime.DisposableEffectResult

internal object NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
