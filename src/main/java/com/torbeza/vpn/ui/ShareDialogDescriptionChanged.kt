/*
 * Description callback that keeps only the first 1000 characters before storing them; a
 * 1200-character paste is stored as 1000.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogDescriptionChanged(
    private val description: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setShareDialogDescription(description, it.take(1000))
    }
}
