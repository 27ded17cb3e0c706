/*
 * Grants journal access only to an active admin whose reply has journal_allowed set to true and
 * carries an expires_at field. A null expiry means no time limit. terminal lists the error codes
 * that are treated as final.
 */
package com.torbeza.vpn.net

import org.json.JSONObject
import java.time.Instant

internal data class JournalAccess(val expiresAt: Long?) {
    fun allowed(now: Long = System.currentTimeMillis()) = expiresAt == null || now < expiresAt

    companion object {
        fun from(reply: JSONObject, now: Long = System.currentTimeMillis()): JournalAccess? {
            if (reply.optString("role") != "admin" ||
                reply.optString("status") != "active" ||
                reply.opt("journal_allowed") != true ||
                !reply.has("expires_at")
            ) return null
            // An expires_at that is present but unparsable rejects the reply instead of being
            // treated as unlimited.
            val expiry = if (reply.isNull("expires_at")) null
            else runCatching { Instant.parse(reply.getString("expires_at")).toEpochMilli() }
                .getOrElse { return null }
            return JournalAccess(expiry).takeIf { it.allowed(now) }
        }

        fun terminal(code: String) = code in setOf(
            "unauthenticated", "journal_denied", "user_suspended", "user_expired"
        )
    }
}
