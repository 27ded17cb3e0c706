/*
 * Toggle callback that writes the new include-me flag, exactly as given, into the share dialog's
 * includeMe state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogIncludeMeChanged(
    private val includeMe: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        setShareDialogIncludeMe(includeMe, it)
    }
}
