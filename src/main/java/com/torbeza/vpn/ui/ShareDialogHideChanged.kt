/*
 * Toggle callback that stores the new hide flag in the share dialog's hide state holder.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogHideChanged(
    private val hide: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        setShareDialogHide(hide, it)
    }
}
