/*
 * Stores the chosen expiry, in milliseconds or null, unchanged in the share dialog's expiresMs
 * state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogExpiresChanged(
    private val expiresMs: MutableState<Long?>,
) : (Long?) -> Unit {
    override fun invoke(it: Long?) {
        setShareDialogExpiresMs(expiresMs, it)
    }
}
