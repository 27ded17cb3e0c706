/*
 * Disposal result that puts the view's keepScreenOn back to the value captured in old when the
 * effect ends, so a screen that turned it on does not leave it on.
 */
package com.torbeza.vpn.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Restaure l'état `keepScreenOn` initial de la vue à la libération de l'effet. */
internal class KeepScreenOnRestore(
    private val view: View,
    private val old: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = old
    }
}
