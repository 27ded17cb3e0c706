/*
 * Holds at most one pending reload request tagged with a sequence, and a newer request overwrites
 * an older one.
 */
package com.torbeza.vpn.service

class ReloadQueue {
    data class Request(val sequence: Int, val at: Long)
    private var pending: Request? = null
    @Synchronized fun request(sequence: Int, now: Long) { pending = Request(sequence, now) }
    @Synchronized fun ready(sequence: Int, now: Long, lastRestart: Long): Request? {
        val request = pending ?: return null
        // A mismatched sequence discards the request outright instead of keeping it for later.
        if (request.sequence != sequence) { pending = null; return null }
        // Ready once the request is 750 ms old and 8 s have passed since the last restart.
        val stable = now - request.at >= 750L && now - lastRestart >= 8_000L
        return request.takeIf { stable }
    }
    /**
     * The identity check keeps completion of a stale request from clearing a newer one.
     */
    @Synchronized fun complete(request: Request) { if (pending === request) pending = null }
    @Synchronized fun clear() { pending = null }
}
