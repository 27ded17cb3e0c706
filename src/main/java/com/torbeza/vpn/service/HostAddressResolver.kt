/*
 * Resolves a host name and returns its first IPv4 address, or else the first address of any
 * family.
 */
package com.torbeza.vpn.service

import java.net.Inet4Address
import java.net.InetAddress

class HostAddressResolver(private val host: String) : () -> String? {
    override fun invoke(): String? {
        // getAllByName throws UnknownHostException when the name cannot be resolved.
        val addrs = InetAddress.getAllByName(host).toList()
        return addrs.firstOrNull { it is Inet4Address }?.hostAddress ?: addrs.firstOrNull()?.hostAddress
    }
}
