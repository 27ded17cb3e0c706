/*
 * Decides which control requests may be replayed and when a heartbeat should prefer the underlay.
 * It also classifies recoverable error codes and picks the polling interval.
 */
package com.torbeza.vpn.net

import org.json.JSONObject

/** Règles de rejeu et d'intervalle des requêtes de contrôle. */
object ControlRetry {
    const val NORMAL_INTERVAL_MS = 60_000L
    const val RETRY_INTERVAL_MS = 5_000L

    /**
     * optString returns "" for a missing field, so absent ids make the request non-replayable.
     */
    fun canReplay(path: String, body: JSONObject): Boolean = when (path) {
        "/functions/v1/heartbeat" -> AdmissionIdentity.uuid(body.optString("session_id")) &&
            AdmissionIdentity.uuid(body.optString("stream_id"))
        "/functions/v1/get-connection-config" -> !body.optBoolean("prefetch") &&
            AdmissionIdentity.uuid(body.optString("request_id"))
        else -> false
    }

    /**
     * All conditions must hold, so ended or usage-only heartbeats never prefer the underlay.
     */
    fun preferUnderlay(path: String, body: JSONObject, recovering: Boolean, tunnel: Boolean): Boolean =
        recovering && tunnel && path == "/functions/v1/heartbeat" &&
            !body.optBoolean("ended") && !body.optBoolean("usage_only") &&
            canReplay(path, body)

    /**
     * Any code not in this set, including unknown ones, is not recoverable.
     */
    fun recoverableOutage(code: String) = code in setOf(
        "network", "server", "manager_unavailable", "h3_unavailable", "h4_unavailable",
        "manager_busy", "rate_limited", "manager_http_408", "manager_http_429", "manager_http_500",
        "manager_http_502", "manager_http_503", "manager_http_504"
    )

    /**
     * A failing state polls every 5 seconds instead of every 60.
     */
    fun interval(failing: Boolean) = if (failing) RETRY_INTERVAL_MS else NORMAL_INTERVAL_MS
}
