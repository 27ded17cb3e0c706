/*
 * Fires at most once per reset. An eligible, incompatible IP must stay unchanged for 3 s, e.g. "a"
 * at 0 gives false, at 3000 true, later false. A compatible IP resets the gate.
 */
package com.torbeza.vpn.radio

class IpAutoWatchGate {
    private var attempted = false; private var candidate: String? = null; private var since = 0L
    fun reset() { attempted = false; candidate = null; since = 0L }
    fun observe(eligible: Boolean, ip: String?, compatible: Boolean, now: Long): Boolean {
        if (!eligible || ip == null) { candidate = null; return false }
        if (compatible) { reset(); return false }
        if (attempted) return false
        if (candidate != ip) { candidate = ip; since = now; return false }
        if (now - since < 3_000L) return false
        attempted = true
        return true
    }
}
