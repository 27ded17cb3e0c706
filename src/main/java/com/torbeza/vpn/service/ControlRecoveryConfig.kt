/*
 * Builds an Xray JSON configuration with one loopback inbound that forwards only TCP port-443
 * traffic for the given HTTPS endpoint hosts through the profile's proxy outbound and sends
 * everything else to a blackhole. It starts from XrayConfig.build for the profile. It then
 * replaces the inbound, rebuilds the outbound list with a block outbound first, and replaces the
 * routing. host validates each endpoint and yields the domain used in the rules.
 */
package com.torbeza.vpn.service

import com.torbeza.vpn.engine.XrayConfig
import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.model.Protocol

import java.net.URI

import org.json.JSONArray
import org.json.JSONObject

/**
 * Configuration Xray réservée au canal de contrôle.
 */
object ControlRecoveryConfig {
    fun supports(protocol: Protocol) = protocol == Protocol.VLESS || protocol == Protocol.VMESS

    fun host(endpoint: String): String {
        val uri = URI(endpoint)
        require(
            uri.scheme == "https" && uri.host != null && uri.userInfo == null &&
                uri.port == -1 && uri.rawQuery == null && uri.rawFragment == null
        )
        return uri.host
    }

    /** Seuls les hôtes des points d'accès, en TCP 443, passent par le tunnel ; le reste est bloqué. */
    fun build(
        profile: Profile,
        port: Int,
        address: String,
        endpoints: List<String>,
        /** Entrée HTTP au lieu de SOCKS. */
        httpConnect: Boolean = false,
        useMux: Boolean = false,
    ): String {
        require(supports(profile.protocol) && port in 1024..65535)
        // "full:" matches that exact domain only; distinct collapses several endpoints on one host
        // into a single rule.
        val rules = endpoints.map { "full:${host(it)}" }.distinct()
        require(rules.isNotEmpty())
        val base = JSONObject(
            XrayConfig.build(
                p = profile.copy(mux = useMux && profile.mux),
                socksPort = port,
                address = address,
                extras = XrayConfig.Extras(false, muxConcurrency = 4),
            )
        )
        val inbound = base.getJSONArray("inbounds").getJSONObject(0)
        inbound.put("tag", "control-only").put("listen", "127.0.0.1")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", false))
        // HTTP mode swaps the protocol and empties settings, dropping the noauth/udp values set
        // just above.
        if (httpConnect) inbound.put("protocol", "http").put("settings", JSONObject())
        base.put("inbounds", JSONArray().put(inbound))
        val outbounds = base.getJSONArray("outbounds")
        // Any existing "block" outbound is skipped so the tag isn't duplicated; other outbounds
        // keep their order after it.
        val filtered = JSONArray().put(
            JSONObject().put("tag", "block").put("protocol", "blackhole")
        )
        for (index in 0 until outbounds.length()) {
            val item = outbounds.getJSONObject(index)
            if (item.optString("tag") != "block") filtered.put(item)
        }
        // Rules apply in order: control-only TCP 443 to listed domains goes to "proxy", everything
        // else from that inbound to "block"; AsIs matches on the requested domain without
        // resolving it.
        base.put("outbounds", filtered).put(
            "routing", JSONObject()
                .put("domainStrategy", "AsIs")
                .put(
                    "rules", JSONArray()
                        .put(
                            JSONObject().put("type", "field")
                                .put("inboundTag", JSONArray().put("control-only"))
                                .put("network", "tcp").put("port", "443")
                                .put("domain", JSONArray(rules))
                                .put("outboundTag", "proxy")
                        )
                        .put(
                            JSONObject().put("type", "field")
                                .put("inboundTag", JSONArray().put("control-only"))
                                .put("outboundTag", "block")
                        )
                )
        )
        return base.toString()
    }
}
