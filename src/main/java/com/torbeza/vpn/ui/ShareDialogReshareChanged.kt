/*
 * Toggle callback that passes the new reshare flag directly into the share dialog's reshare state
 * holder.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogReshareChanged(
    private val reshare: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        setShareDialogReshare(reshare, it)
    }
}
