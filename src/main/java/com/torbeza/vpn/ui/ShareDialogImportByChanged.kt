/*
 * Stores the chosen import-by value, in epoch milliseconds or null, unchanged in the share
 * dialog's importByMs state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogImportByChanged(
    private val importByMs: MutableState<Long?>,
) : (Long?) -> Unit {
    override fun invoke(it: Long?) {
        setShareDialogImportByMs(importByMs, it)
    }
}
