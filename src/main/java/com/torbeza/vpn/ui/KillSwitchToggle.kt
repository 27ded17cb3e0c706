/*
 * Switch callback for the kill switch: each call sets the Compose state first, then stores the
 * same value in AppSettings.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.settings.AppSettings

/** Toggle du kill switch. */
internal class KillSwitchToggle(
    private val settings: AppSettings,
    private val killSwitch: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        killSwitch.value = value
        settings.killSwitch = value
    }
}
