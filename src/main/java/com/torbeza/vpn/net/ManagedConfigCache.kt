/*
 * Validates encrypted configuration downloads against the account state and serializes them for
 * caching. download rejects denied or unverified accounts and checks the revision, the validity
 * bound and the key, iv and ct fields. It then caps validity at the account's expiry, and
 * cacheJson keeps only these fields. The code sets and canRetryVerification classify error codes,
 * and withinGrace tests a fixed two-minute window.
 */
package com.torbeza.vpn.net

import org.json.JSONObject
import java.time.OffsetDateTime

internal object ManagedConfigCache {
    const val BOOTSTRAP_GRACE_MS = 120_000L

    data class Download(val json: JSONObject, val until: Long, val revision: String)

    val accountStops = setOf(
        "user_expired", "user_suspended", "access_code_inactive", "unauthenticated",
        "device_revoked", "device_limit", "device_identity_mismatch",
        "update_required", "admin_portal_required"
    )
    val profileStops = setOf(
        "profile_not_allowed", "provider_disabled", "quota_reached",
        "no_account", "bad_config"
    )

    fun time(value: String?) =
        value?.takeIf { it.isNotBlank() && it != "null" }
            ?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }

    fun accountDenial(account: JSONObject?, now: Long): String? {
        if (account == null) return null
        // A missing role counts as user, but any other value, including an empty string, gives
        // admin_portal_required.
        if (account.optString("role", "user") !in setOf("user", "admin")) return "admin_portal_required"
        // When the status is neither suspended nor expired, an expires_at at or before now gives
        // rights_verification_required, and so does an unparsable one. A missing or blank expiry
        // passes; for example, expires_at equal to now is denied.
        return when (account.optString("status")) {
            "suspended" -> "user_suspended"
            "expired" -> "user_expired"
            else -> if (runCatching { time(account.optString("expires_at"))?.let { it <= now } ?: false }
                    .getOrDefault(true)) "rights_verification_required" else null
        }
    }

    fun download(config: JSONObject, account: JSONObject?, now: Long): Download {
        accountDenial(account, now)?.let { throw ApiException(it, Messages.fr(it)) }
        // accountDenial returns null for a null account, so this require is what rejects a missing
        // or non-active account, with IllegalArgumentException.
        require(account?.optString("status") == "active") { "Compte non vérifié" }
        val until = config.optLong("valid_until_ms", -1L)
        val revision = config.optString("config_rev")
        // Upper bound is 2^53, the largest integer a JSON number holds exactly.
        require(
            until in 1L until 9_007_199_254_740_992L &&
                revision.matches(Regex("[a-f0-9]{12}")) &&
                listOf("key", "iv", "ct").all { config.optString(it).isNotBlank() }
        ) { "Configuration chiffrée invalide" }
        val accountUntil = time(account?.optString("expires_at"))
        // Validity is the earlier of the two bounds. For example, until 5000 with an account
        // expiry of 3000 gives 3000, and no account expiry keeps 5000. Parsing cannot fail here
        // because accountDenial already rejected an unparsable expiry.
        val effectiveUntil = minOf(until, accountUntil ?: until)
        if (effectiveUntil <= now) {
            throw ApiException("config_expired", Messages.fr("config_expired"))
        }
        return Download(config, effectiveUntil, revision)
    }

    fun cacheJson(reply: JSONObject): String {
        // Unlike download, a missing key, iv, ct, config_rev or valid_until_ms throws
        // JSONException here, and a missing issued_at is stored as an empty string.
        val until = reply.getLong("valid_until_ms")
        require(until in 1L until 9_007_199_254_740_992L)
        val revision = reply.getString("config_rev")
        require(revision.matches(Regex("[a-f0-9]{12}")))
        return JSONObject()
            .put("key", reply.getString("key")).put("iv", reply.getString("iv"))
            .put("ct", reply.getString("ct")).put("config_rev", revision)
            .put("valid_until_ms", until).put("issued_at", reply.optString("issued_at"))
            .toString()
    }

    fun canRetryVerification(code: String) = code in setOf(
        "network", "server", "manager_unavailable", "h3_unavailable", "h4_unavailable",
        "rights_pending", "manager_busy", "access_busy", "quota_protection",
        "rate_limited", "qualification_closed", "access_drain", "device_busy",
        "rights_changed", "device_version_unavailable", "servers_unavailable",
        "device_registration_failed", "profile_unavailable", "rights_unavailable",
        "policy_unavailable", "rate_limit_unavailable", "account_unavailable",
        "access_not_ready", "access_draining", "manager_required",
        "manager_http_408", "manager_http_429", "manager_http_500",
        "manager_http_502", "manager_http_503", "manager_http_504"
    )

    /**
     * With start 1000, now 120999 is within the grace, while 121000 and 999 are not.
     */
    fun withinGrace(start: Long, now: Long) =
        now >= start && now - start < BOOTSTRAP_GRACE_MS
}
