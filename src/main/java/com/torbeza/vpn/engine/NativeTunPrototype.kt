/*
 * Rewrites the Xray JSON config for a supported profile so that it gains a tun inbound, routes
 * that inbound through the "p0-round" balancer rules and turns on inbound traffic stats. supports
 * gates both build and qualified, and qualified also needs every Proof flag to be true. build
 * starts from XrayConfig.build output and expects it to hold an inbounds array and a policy
 * object.
 */
package com.torbeza.vpn.engine

import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.model.Protocol
import org.json.JSONObject

internal object NativeTunPrototype {
    const val UPSTREAM_COMMIT = "00cddceb64d03d36f872528a10138a11906456ff"

    data class Proof(
        val binaryVerified: Boolean,
        val licenceReviewed: Boolean,
        val fdOwnership: Boolean,
        val protectedSockets: Boolean,
        val dnsParity: Boolean,
        val accountingParity: Boolean,
        val lifecycleParity: Boolean,
        val physicalQualification: Boolean,
    )

    fun supports(p: Profile): Boolean =
        p.protocol in setOf(Protocol.VLESS, Protocol.VMESS) &&
            p.network in setOf("tcp", "ws") &&
            p.httpProxy.isBlank()

    fun build(
        p: Profile,
        address: String,
        mtu: Int,
        socksPort: Int,
        extras: XrayConfig.Extras,
    ): String {
        /**
         * Only VLESS or VMess over tcp or ws with no HTTP proxy is accepted, with an MTU from 1280
         * to 1500 and a port from 1024 up; anything else throws IllegalArgumentException.
         */
        require(supports(p) && mtu in 1280..1500 && socksPort in 1024..65535)
        /**
         * Both LAN credentials must be null, so configs that use LAN authentication are refused.
         */
        require(extras.lanUser == null && extras.lanPass == null)
        val config = JSONObject(XrayConfig.build(p, socksPort, address, extras))
        val inbounds = config.getJSONArray("inbounds")
        /**
         * The first inbound serves as the template for sniffing; getJSONObject(0) throws if
         * XrayConfig produced no inbounds.
         */
        val old = inbounds.getJSONObject(0)
        val tun = JSONObject()
            .put("tag", "native-tun")
            .put("protocol", "tun")
            .put("settings", JSONObject()
                .put("name", "kala-tun")
                .put("mtu", mtu)
                .put("userLevel", 0))
        /**
         * Reparsing the serialised text gives the tun inbound its own sniffing object instead of
         * sharing the first inbound's instance.
         */
        if (old.has("sniffing")) tun.put("sniffing", JSONObject(old.getJSONObject("sniffing").toString()))
        inbounds.put(tun)
        val rules = config.optJSONObject("routing")?.optJSONArray("rules")
        if (rules != null) {
            for (index in 0 until rules.length()) {
                val rule = rules.getJSONObject(index)
                // Only rules whose balancerTag is "p0-round" also accept native-tun traffic; such
                // a rule must already have an inboundTag array, or getJSONArray throws.
                if (rule.optString("balancerTag") == "p0-round") {
                    rule.getJSONArray("inboundTag").put("native-tun")
                }
            }
        }
        /**
         * The empty stats object and the uplink and downlink policy flags together enable
         * per-inbound counters; getJSONObject("policy") throws if the base config has no policy.
         */
        config.put("stats", JSONObject())
        config.getJSONObject("policy").put("system", JSONObject()
            .put("statsInboundUplink", true)
            .put("statsInboundDownlink", true))
        return config.toString()
    }

    /**
     * This short-circuits, so an unsupported profile is never qualified, whatever the proof says.
     */
    fun qualified(p: Profile, proof: Proof): Boolean = supports(p) && proof.let {
        it.binaryVerified && it.licenceReviewed && it.fdOwnership &&
            it.protectedSockets && it.dnsParity && it.accountingParity &&
            it.lifecycleParity && it.physicalQualification
    }
}
