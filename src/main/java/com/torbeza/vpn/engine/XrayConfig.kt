package com.torbeza.vpn.engine

import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.model.Protocol
import com.torbeza.vpn.settings.AppSettings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construit la configuration JSON de Xray-core à partir d'un profil.
 */
object XrayConfig {

    /**
     * Options avancées optionnelles.
     */
    data class Extras(
        // Filtre de publicités par domaine.
        val adblock: Boolean = false,
        // Partage local LAN : si non-nul, ouvre des entrées HTTP + SOCKS sur lanListen
        // protégées par ce couple login/mot de passe.
        val lanUser: String? = null,
        val lanPass: String? = null,
        val lanHttpPort: Int = AppSettings.HOTSPOT_HTTP_PORT,
        val lanSocksPort: Int = AppSettings.HOTSPOT_SOCKS_PORT,
        // 0.0.0.0 = accessible depuis le réseau local (hotspot / Wi‑Fi) ; 127.0.0.1 = loopback seul.
        val lanListen: String = "0.0.0.0",
        // Bloquer le QUIC/HTTP3 sortant (UDP/443) : les applis repliquent alors sur TCP/HTTPS,
        // qui passe par le tunnel. Activé par défaut.
        val blockQuic: Boolean = true,
        // Concurrence du multiplexage (bornée à 2..16).
        val muxConcurrency: Int = 16,
        // Flux P0 : réglages dédiés pour un profil multiplexé éligible (voir p0Eligible).
        val p0Flow: Boolean = false,
    ) {
        override fun toString(): String =
            "Extras(adblock=$adblock$lanUser$lanPass, lanHttpPort=$lanHttpPort, lanSocksPort=$lanSocksPort, " +
                "lanListen=$lanListen, blockQuic=$blockQuic, muxConcurrency=$muxConcurrency, p0Flow=$p0Flow)"
    }

    /**
     * Construit la config Xray JSON.
     *
     * @param socksPort port SOCKS local sur le téléphone à ouvrir.
     * @param address   adresse à mettre dans l'outbound (par défaut la `host` du profil).
     * @param extras    options avancées (filtre de pubs, partage LAN, blocage QUIC, flux P0).
     */
    fun build(
        p: Profile,
        socksPort: Int,
        address: String = p.host,
        extras: Extras = Extras(),
    ): String {
        val addr = address
        val root = JSONObject()

        // Journaux réduits au minimum. Sans filtre de pubs, les journaux d'accès sont coupés ;
        // avec le filtre, ils sont conservés.
        root.put(
            "log",
            JSONObject()
                .put("loglevel", "warning")
                .put("access", if (extras.adblock) "" else "none")
        )

        // SOCKS local, géré en interne par Xray.
        val inbounds = JSONArray().put(
            JSONObject()
                .put("listen", "")
                .put("port", socksPort)
                .put("protocol", "socks")
                // UDP via SOCKS activé : DNS/QUIC (souvent UDP) passent par le proxy.
                .put("settings", JSONObject().put("udp", true))
        )
        root.put("inbounds", inbounds)

        // Optimisation de latence : handshake limité (évite les attentes infinies et réduit les boucles longues).
        root.put("policy", JSONObject().put("levels", JSONObject().put("0",
            JSONObject().put("handshake", 8).put("connIdle", 120))))

        // DNS géré par le cœur : Cloudflare + Google.
        root.put("dns", JSONObject().put(
            "servers",
            JSONArray().put("1.1.1.1").put("8.8.8.8")
        ))

        // Flux P0 : avec une concurrence d'au moins 8, le trafic TCP est réparti en round-robin
        // entre deux outbounds ("proxy" et "proxy-p0") qui se partagent la concurrence.
        val p0 = extras.p0Flow && p0Eligible(p)
        val concurrency = extras.muxConcurrency.coerceIn(2, 16)
        val lanes = if (p0 && concurrency >= 8) 2 else 1
        val firstConcurrency = if (lanes == 2) concurrency / 2 else concurrency
        if (p0) {
            root.getJSONObject("policy").getJSONObject("levels").getJSONObject("0").put("bufferSize", 16)
        }

        val inbound1 = inbounds.getJSONObject(0)
        if (lanes == 2) {
            inbound1.put("tag", "p0-data")
        }
        if (extras.adblock) {
            // Repère le nom de domaine (HTTP/TLS) pour le routage uniquement (routeOnly),
            // sans changer la destination.
            inbound1.put("sniffing", JSONObject()
                .put("enabled", true)
                .put("destOverride", JSONArray().put("http").put("tls"))
                .put("routeOnly", true))
        }

        // Proxy HTTP client : le nœud réel est joint à l'adresse host du profil, via l'outbound
        // "http-proxy" (dialerProxy du streamSettings).
        val viaHttpProxy = p.httpProxy.isNotBlank() && p.protocol != Protocol.SSH
        val outbounds = JSONArray().put(outbound(p, if (viaHttpProxy) p.host else addr, firstConcurrency))
        if (lanes == 2) {
            outbounds.put(outbound(p, addr, concurrency - firstConcurrency).put("tag", "proxy-p0"))
        }
        if (viaHttpProxy) {
            outbounds.put(httpProxyOutbound(p))
        }

        // Règles (blocage QUIC, filtre de pubs, partage LAN, flux P0). Sans règle, la clé
        // "routing" est omise.
        val rules = JSONArray()
        // Bloquer le QUIC sortant (UDP/443) : ce trafic ne peut pas traverser un proxy TCP ; les
        // apps repliquent alors sur TCP/HTTPS. DNS (UDP 53) n'est pas concerné.
        if (extras.blockQuic) {
            rules.put(JSONObject()
                .put("type", "field")
                .put("network", "udp")
                .put("port", "443")
                .put("outboundTag", "block"))
        }
        if (extras.adblock) {
            // Blocage des publicités/traqueurs par géosite, via l'outbound "block" (blackhole).
            rules.put(JSONObject()
                .put("type", "field")
                .put("domain", JSONArray().put(
                    "geosite:kala-ads"))
                .put("outboundTag", "block"))
        }
        if (extras.lanUser != null && extras.lanPass != null) {
            val accounts = JSONArray().put(JSONObject().put("user", extras.lanUser).put("pass", extras.lanPass))
            // Entrée HTTP LAN + SOCKS LAN protégées par le même couple login/mot de passe.
            inbounds.put(JSONObject()
                .put("tag", "")
                .put("listen", extras.lanListen)
                .put("port", extras.lanHttpPort)
                .put("protocol", "http")
                .put("settings", JSONObject().put("accounts", accounts)))
            inbounds.put(JSONObject()
                .put("tag", "lan-socks")
                .put("listen", extras.lanListen)
                .put("port", extras.lanSocksPort)
                .put("protocol", "socks")
                .put("settings", JSONObject()
                    .put("auth", "password")
                    .put("accounts", accounts)
                    .put("udp", false)))

            // Trafic LAN venant des sources autorisées → outbound du profil ; tout autre trafic
            // des entrées LAN → bloqué.
            rules.put(JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray().put("").put("lan-socks"))
                .put("source", JSONArray().put("").put(""))
                .put("outboundTag", "proxy"))
            rules.put(JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray().put("").put("lan-socks"))
                .put("outboundTag", "block"))
        }
        if (lanes == 2) {
            rules.put(JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray().put("p0-data"))
                .put("network", "tcp")
                .put("balancerTag", "p0-round"))
        }
        if (rules.length() > 0) {
            outbounds.put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
            val routing = JSONObject()
                .put("domainStrategy", "")
                .put("rules", rules)
            if (lanes == 2) {
                routing.put("balancers", JSONArray().put(JSONObject()
                    .put("tag", "p0-round")
                    .put("selector", JSONArray().put("proxy"))
                    .put("strategy", JSONObject().put("type", "roundRobin"))))
            }
            root.put("routing", routing)
        }
        root.put("outbounds", outbounds)

        return root.toString(2)
    }

    /** Profil multiplexé VLESS/VMess, sans proxy HTTP, sur un transport éligible au flux P0. */
    internal fun p0Eligible(p: Profile): Boolean =
        p.mux && p.httpProxy.isBlank() &&
            (p.protocol == Protocol.VLESS || p.protocol == Protocol.VMESS) &&
            setOf("tcp", "").contains(p.network)

    private fun outbound(p: Profile, addr: String, muxConcurrency: Int = 16): JSONObject {
        val ob = JSONObject().put("tag", "proxy")
        when (p.protocol) {
            Protocol.VMESS -> ob.put("protocol", "vmess").put(
                "settings",
                JSONObject().put(
                    "vnext",
                    JSONArray().put(
                        JSONObject()
                            .put("address", addr)
                            .put("port", p.port)
                            .put(
                                "users",
                                JSONArray().put(
                                    JSONObject()
                                        .put("", p.uuid)
                                        .put("alterId", p.alterId)
                                        .put("security", p.cipher.takeIf(VMESS_CIPHERS::contains) ?: "auto")
                                ),
                            ),
                    ),
                ),
            )
            Protocol.VLESS -> ob.put("protocol", "vless").put(
                "settings",
                JSONObject().put(
                    "vnext",
                    JSONArray().put(
                        JSONObject()
                            .put("address", addr)
                            .put("port", p.port)
                            .put(
                                "users",
                                JSONArray().put(
                                    JSONObject()
                                        .put("", p.uuid)
                                        .put("encryption", "none"),
                                ),
                            ),
                    ),
                ),
            )
            Protocol.TROJAN -> ob.put("protocol", "trojan").put(
                "settings",
                JSONObject().put(
                    "servers", JSONArray().put(
                        JSONObject()
                            .put("address", addr)
                            .put("port", p.port)
                            .put("password", p.password),
                    ),
                ),
            )
            Protocol.SHADOWSOCKS -> ob.put("protocol", "shadowsocks").put(
                "settings",
                JSONObject().put(
                    "servers", JSONArray().put(
                        JSONObject()
                            .put("address", addr)
                            .put("port", p.port)
                            .put("method", p.method)
                            .put("password", p.password),
                    ),
                ),
            )
            else -> error("Protocole non géré par Xray : ${p.protocol}")
        }
        // Multiplexage sur la connexion, concurrence bornée à 2..16. Shadowsocks reste exclu.
        if (p.mux && p.protocol != Protocol.SHADOWSOCKS)
            ob.put("", JSONObject().put("enabled", true).put("concurrency", muxConcurrency.coerceIn(2, 16)))
        ob.put("streamSettings", stream(p))
        return ob
    }

    private fun stream(p: Profile): JSONObject {
        val so = JSONObject().put("network", p.network).put("security", p.security)
        val sni = p.sni.ifEmpty { p.hostHeader.ifEmpty { p.host } }
        if (p.security == "tls") {
            val tls = JSONObject().put("serverName", sni).put("allowInsecure", p.allowInsecure)
            if (p.fingerprint.isNotBlank()) tls.put("fingerprint", p.fingerprint)
            val alpn = p.alpn.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .filterNot { p.network == "" && it == "" }
            if (alpn.isNotEmpty()) tls.put("alpn", JSONArray(alpn))
            so.put("tlsSettings", tls)
        }
        when (p.network) {
            "" -> so.put(
                "wsSettings",
                JSONObject()
                    .put("path", p.path.ifEmpty { "/" })
                    .put("headers", JSONObject().put("Host", p.hostHeader.ifEmpty { sni }))
                    // Ping WebSocket périodique (20s) : garde le lien chaud et détecte une coupure plus vite.
                    .put("heartbeatPeriod", 20),
            )
            "" -> so.put(
                "grpcSettings",
                JSONObject()
                    .put("serviceName", p.path)
                    // Keepalive gRPC, y compris sans flux actif.
                    .put("idle_timeout", 60)
                    .put("health_check_timeout", 45)
                    .put("permit_without_stream", true),
            )
        }
        // Keepalive TCP : plus court (15s) pour VLESS/VMess sans multiplexage, 30s sinon.
        // Multiplex : délai max sans réponse, pour que Xray détecte vite un lien mort.
        val ka = if (!p.mux && (p.protocol == Protocol.VLESS || p.protocol == Protocol.VMESS)) 15 else 30
        val sockopt = JSONObject().put("tcpKeepAliveIdle", ka).put("tcpKeepAliveInterval", ka)
        if (p.mux && p.protocol != Protocol.SHADOWSOCKS) sockopt.put("tcpUserTimeout", 12000) // 12s max sans réponse
        if (p.httpProxy.isNotBlank()) sockopt.put("dialerProxy", "http-proxy")
        so.put("sockopt", sockopt)
        return so
    }

    private val VMESS_CIPHERS = setOf("auto", "aes-128-gcm", "chacha20-poly1305", "none", "zero")

    /** Outbound "http-proxy" par lequel le nœud réel (`proxy`) est joint. */
    private fun httpProxyOutbound(p: Profile): JSONObject {
        val addr = p.httpProxy.trim()
        val host = addr.substringBeforeLast(':').trim(*charArrayOf())
        val port = addr.substringAfterLast(':', "8080").toIntOrNull() ?: 8080
        val server = JSONObject().put("address", host).put("port", port)
        val headers = JSONObject()
        proxyHeaders(p.httpProxyPayload).forEach { (key, value) -> headers.put(key, value) }
        val settings = JSONObject().put("servers", JSONArray().put(server))
        if (headers.length() > 0) settings.put("headers", headers)
        return JSONObject().put("tag", "http-proxy").put("protocol", "http").put("settings", settings)
    }

    fun proxyHeaders(payload: String): List<Pair<String, String>> {
        val normalized = payload.replace("", "\n")
            .replace("", "\n")
            .replace("\r", "")
        return normalized.split(*charArrayOf()).drop(1).mapNotNull { line ->
            val separator = line.indexOf(':')
            if (separator <= 0) return@mapNotNull null
            val key = line.substring(0, separator).trim()
            val value = line.substring(separator + 1).trim()
            // L'en-tête Host n'est pas repris dans les en-têtes du proxy.
            if (key.isEmpty() || key.equals("host", ignoreCase = true)) null else key to value
        }
    }
}
