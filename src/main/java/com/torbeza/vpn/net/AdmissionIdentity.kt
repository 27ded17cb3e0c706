package com.torbeza.vpn.net

import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/** Identities of an admission (a get-connection-config that opens a session). */
object AdmissionIdentity {
    /** True when [value] is a canonical UUID. */
    fun uuid(value: String): Boolean =
        runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrDefault(false)

    /**
     * The preference key under which an admission's request ID waits: it depends on the owner, the
     * token and the payload, less the request_id and prefetch fields that the call itself adds.
     */
    fun key(owner: String, token: String, payload: JSONObject): String {
        val body = JSONObject(payload.toString()).apply { remove("request_id"); remove("prefetch") }
        val digest = MessageDigest.getInstance("SHA-256").digest("$owner\n$token\n$body".toByteArray())
        return "admission:" + digest.joinToString("") { "%02x".format(it) }
    }
}
