package com.torbeza.vpn.service

import android.net.VpnService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app's VPN service: builds the tun and runs the tunnel engine (completed by the service issue). */
class TunnelVpnService : VpnService() {
    companion object {
        private val _state = MutableStateFlow(VpnState.DISCONNECTED)
        val state: StateFlow<VpnState> = _state
    }
}
