/*
 * Flips the share dialog's showQr flag; it reads the current value first, so each click inverts
 * whatever is stored at that moment.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogToggleQrAction(
    private val showQr: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShareDialogShowQr(showQr, getShareDialogShowQr(showQr).not())
    }
}
