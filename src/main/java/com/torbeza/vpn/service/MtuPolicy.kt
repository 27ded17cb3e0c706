/*
 * Uses the fallback, unchecked, whenever the configured MTU is outside 1200..1500. For example,
 * configured 1250 with IPv6 becomes 1280.
 */
package com.torbeza.vpn.service

/** Effective MTU: the configured value when it lies in 1200..1500, otherwise the fallback.
 * IPv6 additionally enforces a floor of 1280. */
object MtuPolicy {
    fun effective(configured: Int, fallback: Int, ipv6: Boolean): Int {
        val validConfigured = configured.takeIf { it in 1200..1500 }
        val base = validConfigured ?: fallback
        return if (ipv6) base.coerceAtLeast(1280) else base
    }
}
