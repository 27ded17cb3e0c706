/*
 * Decides which heartbeat destination an admission reply may use, and checks whether server
 * reports and replies fit the local usage counters. validateAdmission either returns API or
 * MANAGER or throws. The other methods are pure checks with no shared state.
 */
package com.torbeza.vpn.net

import org.json.JSONObject

/** Pure route selection and usage reconciliation. */
object ManagerRoute {
    const val LEGACY = "legacy"
    const val MANAGER = "manager"
    const val API = "api"
    val URL = "https://manager.service.example/heartbeat"
    /** Admission heartbeat endpoint. */
    val API_URL = "https://api.service.example".trimEnd('/') + "/functions/v1/heartbeat"

    fun retryable(code: String) = code == "network"

    /**
     * API is returned only when requested and integrated are both true, route and url exactly
     * equal API and API_URL, and stream_id passes AdmissionIdentity.uuid. Otherwise MANAGER needs
     * requested true, integrated false and the MANAGER/URL pair, or ApiException is thrown.
     */
    fun validateAdmission(body: JSONObject, requested: Boolean, integrated: Boolean = false): String {
        val route = body.optString("heartbeat_route")
        val url = body.optString("heartbeat_url")
        if (requested && integrated && route == API && url == API_URL && AdmissionIdentity.uuid(body.optString("stream_id"))) return API
        if (!requested || integrated || route != MANAGER || url != URL) {
            throw ApiException("manager_route_invalid", "Destination de consommation invalide")
        }
        return MANAGER
    }

    fun acknowledge(report: JSONObject, up: Long, down: Long, ended: Boolean): Boolean =
        report.optLong("bytes_up") <= up && report.optLong("bytes_down") <= down && (!report.optBoolean("ended") || ended)

    fun validAck(reply: JSONObject, usageOnly: Boolean): Boolean = when {
        usageOnly -> reply.optString("status") == "recorded"
        reply.optString("status") == "active" -> Regex("[0-9a-f]{12}").matches(reply.optString("rev")) && reply.has("expires_at")
        reply.optString("status") == "stop" -> reply.optString("reason").isNotBlank() && reply.has("expires_at")
        else -> false
    }

    /**
     * With a first failure at 0 ms, grace lasts through 119 999 ms. A current time earlier than
     * the first failure is never within grace.
     */
    fun withinGrace(firstFailureMs: Long, nowMs: Long) =
        nowMs >= firstFailureMs && nowMs - firstFailureMs < 120_000L
}
