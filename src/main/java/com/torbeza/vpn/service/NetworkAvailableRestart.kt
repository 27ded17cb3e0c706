/*
 * Restarts the tunnel when a network returns, tagging the reason with the network kind.
 */
package com.torbeza.vpn.service

/** Le réseau réapparaît : relance du tunnel. */
suspend fun restartOnNetworkAvailable(service: TunnelVpnService, kind: String) {
    service.restartTunnel("retour du réseau ($kind)")
}
