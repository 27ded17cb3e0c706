package com.torbeza.vpn.ui

import com.torbeza.vpn.service.TunnelVpnService
import kotlinx.coroutines.flow.first

/** Suspends until the tunnel service reports that it is no longer running. */
suspend fun awaitServiceStopped(): Boolean = TunnelVpnService.serviceRunning.first { !it }
