/*
 * Turns a resolver setting into a single host:port string, using the tunnel host or the network's
 * resolver list for the keyword cases.
 */
package com.torbeza.vpn.engine

/**
 * Pick the resolver a Slow DNS tunnel should query for DNS, as "host:port".
 *  - "auto": the first IPv4 resolver the network uses, else [FALLBACK].
 *  - "server": the same host the tunnel connects to.
 *  - anything else is used as an explicit resolver (ip[:port], a bare IP gets
 *    :53). Empty gives [FALLBACK].
 */
object SlowDnsResolver {
    const val FALLBACK = "8.8.8.8:53"
    private val IPV4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")

    fun pick(spec: String, serverHost: String, networkDns: List<String>): String {
        val s = spec.trim()
        return when {
            s.equals("auto", ignoreCase = true) ->
                networkDns.firstOrNull { IPV4.matches(it) }?.let { "$it:53" } ?: FALLBACK
            s.equals("server", ignoreCase = true) -> "${serverHost.trim()}:53"
            s.isEmpty() -> FALLBACK
            // host:port has exactly one colon; more means a bare IPv6, which
            // needs the [ip]:port spelling to carry a port at all.
            s.contains(':') && !s.startsWith("[") && s.count { it == ':' } == 1 -> s
            // A bracketed address without a port, such as [::1], falls through to the else branch
            // and becomes [::1]:53.
            s.startsWith("[") && s.contains("]:") -> s
            else -> "$s:53"
        }
    }
}
