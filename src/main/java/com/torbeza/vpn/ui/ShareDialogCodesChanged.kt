/*
 * Text-field callback that stores the edited codes text unchanged in the share dialog's codes
 * state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogCodesChanged(
    private val codes: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setShareDialogCodes(codes, it)
    }
}
