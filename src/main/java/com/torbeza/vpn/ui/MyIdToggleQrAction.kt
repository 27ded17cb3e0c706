/*
 * Flips showQr each time it runs: false becomes true and true becomes false.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class MyIdToggleQrAction(
    private val showQr: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showQr.value = !showQr.value
    }
}
