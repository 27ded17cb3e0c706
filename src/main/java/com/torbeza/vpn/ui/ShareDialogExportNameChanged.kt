/*
 * Text-field callback that writes each edited export name unchanged into the share dialog's
 * export-name state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogExportNameChanged(
    private val exportName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setShareDialogExportName(exportName, it)
    }
}
