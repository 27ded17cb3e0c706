/*
 * Callback bound to one fixed mode value m; each time it is invoked, it stores m in the shared
 * mode state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState

internal class ShareDialogModeSelected(
    private val m: Int,
    private val mode: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setShareDialogMode(mode, m)
    }
}
