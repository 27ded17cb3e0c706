/*
 * Toggle callback that stores the new limit-devices flag; devicesText keeps its content whichever
 * way the flag is set.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class ShareDialogLimitDevicesChanged(
    private val limitDevices: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        setShareDialogLimitDevices(limitDevices, it)
    }
}
