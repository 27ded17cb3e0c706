/*
 * Reports facts about the device's networking: the preferred non-VPN internet network with its
 * IPv4 address and DNS servers, the LAN IPv4 addresses of physical interfaces, and the carrier
 * name. The functions hold no state and do not depend on each other. underlying reads
 * ConnectivityManager, localAddresses walks the Java network interfaces and operatorName reads
 * TelephonyManager. The last two catch exceptions and return an empty result.
 */
package com.torbeza.vpn.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object NetInfo {

    data class Net(val ip: String, val kind: String, val dnsServers: List<String>)

    /**
     * A network qualifies only if it has capabilities, the internet capability, link properties
     * and a non-loopback IPv4 address. Among those, the first cellular one wins, so with Wi-Fi and
     * mobile both up the mobile network is returned. The result is null when nothing qualifies.
     */
    fun underlying(ctx: Context): Net? {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.allNetworks.mapNotNull { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
            // Skip VPN networks and networks without internet capability.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
            val lp = cm.getLinkProperties(net) ?: return@mapNotNull null
            // An IPv6-only network has no usable address here, so it is dropped from the
            // candidates altogether.
            val ip = lp.linkAddresses
                .map { it.address }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { !it.isLoopbackAddress }
                ?.hostAddress ?: return@mapNotNull null
            // Cellular is checked first, so a network that reports both transports is labelled
            // "mobile".
            val kind = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                else -> "autre"
            }
            // DNS entries that have no textual address are skipped.
            Net(ip, kind, lp.dnsServers.mapNotNull { it.hostAddress })
        }.let { list -> list.firstOrNull { it.kind == "mobile" } ?: list.firstOrNull() }
    }

    // Interface name and site-local IPv4 address pairs, excluding tunnel,
    // cellular, dummy and loopback interfaces.
    fun localAddresses(): List<Pair<String, String>> = runCatching {
        // Any exception from enumerating the interfaces is caught by runCatching and gives an
        // empty list.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .filter { nif ->
                val nom = nif.name
                // These are prefix matches, so names such as "tun0" or "rmnet_data1" are excluded,
                // and so is any name that starts with "lo".
                listOf("tun", "rmnet", "dummy", "lo", "ccmni").none { nom.startsWith(it) }
            }
            .flatMap { nif ->
                Collections.list(nif.inetAddresses)
                    .filterIsInstance<Inet4Address>()
                    .filter { it.isSiteLocalAddress }
                    .map { nif.name to (it.hostAddress ?: "") }
            }
    }.getOrDefault(emptyList())

    /**
     * Returns an empty string when the service is missing or the call throws.
     */
    fun operatorName(ctx: Context): String = runCatching {
        ctx.getSystemService(TelephonyManager::class.java)?.networkOperatorName ?: ""
    }.getOrDefault("")
}
