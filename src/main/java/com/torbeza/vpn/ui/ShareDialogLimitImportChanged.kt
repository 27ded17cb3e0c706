/*
 * Toggle callback that stores the new limit-import flag; importByMs is left untouched when the
 * flag is switched off.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogLimitImportChanged(
    private val limitImport: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        setShareDialogLimitImport(limitImport, it)
    }
}
