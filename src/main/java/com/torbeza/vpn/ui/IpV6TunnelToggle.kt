/*
 * Switch callback for IPv6 through the tunnel. It updates UI state and settings but, unlike the
 * QUIC and adblock toggles, triggers no tunnel reload.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.settings.AppSettings

/** Toggle IPv6 via le tunnel. */
internal class IpV6TunnelToggle(
    private val settings: AppSettings,
    private val ipv6Tunnel: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        ipv6Tunnel.value = value
        settings.ipv6Tunnel = value
    }
}
