/*
 * Picks the one local IPv4 interface through which a second device can be reached for sharing.
 * find classifies Android networks as upstream or local Wi-Fi, lists interface addresses, and
 * passes both to select. select filters them, keeps at most one endpoint, and writes a message and
 * a diagnostic. A manual gateway narrows the choice to the interface holding that address.
 */
package com.torbeza.vpn.share

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale

/**
 * Détecte les interfaces Wi-Fi AP / soft-AP / LAN locales.
 * Les interfaces VPN, cellulaires, par défaut et non-IPv4 locales sont ignorées.
 */
object HotspotDiscovery {
    /**
     * up is false when the interface is down or loopback, and select then rejects it.
     */
    data class Candidate(val endpoint: ShareEndpoint, val up: Boolean = true)
    /**
     * endpoint is non-null only when exactly one candidate remains; choices holds the sorted
     * automatic addresses.
     */
    data class Result(
        val endpoint: ShareEndpoint?,
        val message: String,
        val diagnostic: String,
        val choices: List<String> = emptyList(),
    )

    /**
     * Full, case-insensitive match of a Wi-Fi prefix, digits and an optional suffix: "wlan0" and
     * "swlan0_1" match, "wlan" does not.
     */
    fun isApName(name: String): Boolean =
        Regex("""(?:ap|softap|swlan|wlan|wifi|wigig)[0-9]+(?:[._-][a-z0-9_-]+)?""").matches(name.lowercase(Locale.ROOT))

    /**
     * Adds bridge and tether names, even without digits, such as "br-lan".
     */
    private fun isLanName(name: String): Boolean =
        isApName(name) || Regex("""(?:ap|softap|swlan|wlan|wifi|wigig|br|bridge|tether)(?:[._-][a-z0-9_-]+|[0-9]+|[0-9]+[._-][a-z0-9_-]+)?""")
            .matches(name.lowercase(Locale.ROOT))

    fun parseGateway(s: String): Inet4Address? {
        val parts = s.trim().split('.')
        if (parts.size != 4 || parts.any { !Regex("""0|[1-9][0-9]{0,2}""").matches(it) || it.toInt() > 255 }) return null
        return (InetAddress.getByAddress(parts.map { it.toInt().toByte() }.toByteArray()) as? Inet4Address)
            ?.takeIf { it.isSiteLocalAddress }
    }

    fun select(
        entries: List<Candidate>,
        upstreamNames: Set<String>,
        upstreamIps: Set<String>,
        reportedNames: Set<String>,
        localWifiNames: Set<String>,
        manual: String,
    ): Result {
        // Keeps private addresses on up, LAN-named interfaces with a prefix from /16 to /30, and
        // drops any name or IP seen upstream.
        val admissible = entries.filter { (endpoint, up) ->
            up && endpoint.address.isSiteLocalAddress && endpoint.prefix in 16..30 &&
                isLanName(endpoint.name) && endpoint.name !in upstreamNames && endpoint.address.hostAddress !in upstreamIps
        }.map { it.endpoint }.distinct()
        // An interface Android reports as a network stays only if it was classed as local Wi-Fi.
        val automatic = admissible.filter { it.name !in reportedNames || it.name in localWifiNames }
        val candidates = if (manual.isBlank()) automatic else {
            // An unparseable gateway gives null, which matches no address, so the manual-failure
            // message follows.
            val gateway = parseGateway(manual)
            admissible.filter { it.address == gateway && (it.name !in reportedNames || it.name in localWifiNames) }
        }
        // Two matches, such as wlan0 and ap0, leave endpoint null and ask the user for the
        // gateway.
        val selected = candidates.singleOrNull()
        val diagnostic = buildString {
            append("Interfaces locales Wi-Fi/LAN : ")
            append(admissible.joinToString { "${it.name} ${it.address.hostAddress}/${it.prefix}" }.ifEmpty { "aucune éligible" })
            append("\nInterfaces observées : ")
            append(entries.map { it.endpoint.name }.distinct().sorted().joinToString().ifBlank { "aucune IPv4 visible" })
            append("\nWi-Fi local sans route par défaut : ")
            append(localWifiNames.sorted().joinToString().ifBlank { "aucun signalé" })
            append("\nInterfaces exclues (réseaux amont/VPN) : ")
            append(upstreamNames.sorted().joinToString().ifBlank { "aucune visible" })
        }
        val message = when {
            selected != null -> "Interface de partage détectée"
            manual.isNotBlank() -> "Passerelle non disponible sur une interface locale admissible"
            automatic.size > 1 -> "Plusieurs interfaces possibles : indiquez la passerelle du deuxième appareil"
            admissible.isNotEmpty() -> "Interface locale visible : indiquez la passerelle du deuxième appareil"
            else -> "Point d'accès non identifié par Android : vérifiez la passerelle ou copiez le diagnostic"
        }
        return Result(selected, message, diagnostic, automatic.mapNotNull { it.address.hostAddress }.distinct().sorted())
    }

    fun find(ctx: Context, manual: String): Result = try {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
            ?: throw IllegalStateException("connectivity")
        val upstreamNames = linkedSetOf<String>()
        val upstreamIps = linkedSetOf<String>()
        val reportedNames = linkedSetOf<String>()
        val localWifiNames = linkedSetOf<String>()
        // Every named network counts as reported. Wi-Fi without Internet or a default route is
        // local; everything else, with its addresses, is upstream.
        cm.allNetworks.forEach { network ->
            val props = cm.getLinkProperties(network) ?: return@forEach
            val name = props.interfaceName ?: return@forEach
            reportedNames += name
            val capabilities = cm.getNetworkCapabilities(network)
            // Wi-Fi sans Internet ni route par défaut : réseau local, pas un réseau amont
            val localWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR).not() &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN).not() &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).not() &&
                props.routes.none { it.isDefaultRoute }
            if (localWifi) localWifiNames += name else {
                upstreamNames += name
                props.linkAddresses.forEach { upstreamIps += it.address.hostAddress.orEmpty() }
            }
        }
        // The active network is always added upstream, even if it was classed as local Wi-Fi.
        cm.activeNetwork?.let { network -> cm.getLinkProperties(network)?.let { props ->
            props.interfaceName?.let(upstreamNames::add)
            props.linkAddresses.forEach { upstreamIps += it.address.hostAddress.orEmpty() }
        } }
        val interfaces = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        }.getOrDefault(emptyList()).toMutableList()
        // The interface that owns the manual gateway is appended if enumeration missed it.
        parseGateway(manual)?.let { gateway ->
            runCatching { NetworkInterface.getByInetAddress(gateway) }.getOrNull()?.let { nic ->
                if (interfaces.none { it.name == nic.name }) interfaces += nic
            }
        }
        val entries = interfaces.flatMap { nic ->
            val up = runCatching { nic.isUp && !nic.isLoopback }.getOrDefault(false)
            runCatching {
                nic.interfaceAddresses.mapNotNull { address ->
                    (address.address as? Inet4Address)?.let { Candidate(ShareEndpoint(nic.name, it, address.networkPrefixLength.toInt()), up) }
                }
            }.getOrDefault(emptyList())
        }
        select(entries, upstreamNames, upstreamIps, reportedNames, localWifiNames, manual)
    } catch (error: Throwable) {
        // Any Throwable, including a missing ConnectivityManager, returns no endpoint.
        Result(
            null,
            "Diagnostic réseau indisponible",
            "Android API ${Build.VERSION.SDK_INT} · ${error.javaClass.simpleName}",
        )
    }
}
