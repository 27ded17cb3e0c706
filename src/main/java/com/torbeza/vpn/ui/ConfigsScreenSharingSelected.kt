/*
 * Handles picking a config to share by storing it in sharing and setting sharingAuto to true.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.local.LocalConfig

internal class ConfigsScreenSharingSelected(
    private val sharingAuto: MutableState<Boolean>,
    private val sharing: MutableState<LocalConfig?>,
) : (LocalConfig) -> Unit {
    override fun invoke(it: LocalConfig) {
        // Both states are written in the same call, so the flag and the selection are never left
        // out of step.
        sharingAuto.value = true
        sharing.value = it
    }
}
