/*
 * Opens an HttpURLConnection either directly or through a proxy on 127.0.0.1. Without a proxyPort,
 * the connection is direct unless the tunnel is CONNECTED, in which case it goes through
 * TunnelEngine.SOCKS_PORT. With recoveryHttp, the proxy type is HTTP instead of SOCKS.
 */
package com.torbeza.vpn.net

import com.torbeza.vpn.engine.TunnelEngine
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.service.VpnState
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

object Http {
    fun viaTunnel(): Boolean = TunnelVpnService.state.value == VpnState.CONNECTED

    fun open(
        url: String,
        tunnel: Boolean = viaTunnel(),
        proxyPort: Int? = null,
        recoveryHttp: Boolean = false
    ): HttpURLConnection {
        // recoveryHttp is accepted only together with an explicit proxyPort, so an HTTP proxy
        // never falls back to the SOCKS port.
        require(!recoveryHttp || proxyPort != null)
        val target = URL(url)
        if (!tunnel && proxyPort == null) {
            return target.openConnection() as HttpURLConnection
        }
        val type = if (recoveryHttp) Proxy.Type.HTTP else Proxy.Type.SOCKS
        val endpoint = InetSocketAddress("127.0.0.1", proxyPort ?: TunnelEngine.SOCKS_PORT)
        return target.openConnection(Proxy(type, endpoint)) as HttpURLConnection
    }
}
