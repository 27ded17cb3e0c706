/*
 * Lists fixed health-check endpoints with the status a working link returns: two HTTPS 204 checks
 * and one HTTP 200 check.
 */
package com.torbeza.vpn.engine

object ProbeTargets {
    val ALL = listOf(
        ProbeTarget("Google (HTTPS)", "www.gstatic.com", 443, true, "/generate_204", 204),
        ProbeTarget("Cloudflare (HTTPS)", "cp.cloudflare.com", 443, true, "/generate_204", 204),
        ProbeTarget("Microsoft (HTTP)", "www.msftconnecttest.com", 80, false, "/connecttest.txt", 200),
    )
}
