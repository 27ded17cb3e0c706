/*
 * Action that sets the shared advanced flag to true; this class never sets it back to false.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

/** Ouvre le sous-écran Réglages avancés. */
internal class AdvancedOpenAction(
    private val advanced: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        advanced.value = true
    }
}
