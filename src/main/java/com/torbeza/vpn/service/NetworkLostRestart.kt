/*
 * Restarts the tunnel after a network loss, logged as a network change.
 */
package com.torbeza.vpn.service

/** Perte du réseau : relance du tunnel. */
suspend fun restartOnNetworkLost(service: TunnelVpnService) {
    service.restartTunnel("changement de réseau")
}
