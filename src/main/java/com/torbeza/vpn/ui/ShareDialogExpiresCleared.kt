/*
 * Clear-expiry callback: it sets expiresMs to null, the same value that ShareDialogExpiresChanged
 * stores when given null.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogExpiresCleared(
    private val expiresMs: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        setShareDialogExpiresMs(expiresMs, null)
    }
}
