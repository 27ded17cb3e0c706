/*
 * A one-use gate for a nonce: accept admits a matching, unexpired, ready and allowed request once,
 * and complete then marks it finished.
 */
package com.torbeza.vpn.radio

class VoiceRadioTicket(
    val nonce: String,
    val enabled: Boolean,
    val expires: Long,
    private val allowed: () -> Boolean,
) {
    var dispatched = false
        private set
    var completed = false
        private set
    var failed = false

    fun accept(candidate: String?, now: Long, ready: Boolean): Boolean {
        // Once dispatched is set, every later call returns false.
        if (failed || dispatched || candidate != nonce || now >= expires || !ready || !allowed()) return false
        dispatched = true
        return true
    }

    fun complete(candidate: String?) {
        if (dispatched && candidate == nonce) completed = true
    }
}
