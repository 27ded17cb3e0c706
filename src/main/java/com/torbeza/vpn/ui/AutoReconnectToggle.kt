/*
 * Switch callback for auto-reconnect that writes each new value to both the Compose state, which
 * recomposes the switch, and the persisted settings.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.settings.AppSettings

/** Toggle de reconnexion automatique. */
internal class AutoReconnectToggle(
    private val settings: AppSettings,
    private val autoReconnect: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        autoReconnect.value = value
        settings.autoReconnect = value
    }
}
