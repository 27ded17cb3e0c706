/*
 * Tracks bytes sent and received on a stream before it is bound to a session, stored as JSON
 * strings in a map keyed "owner:stream". parse validates one stored entry, records collects an
 * owner's valid entries, and start reuses the single matching unblocked report or creates a fresh
 * zero-count one. merge and reissueCancelled derive updated copies for the caller to store, and
 * bound builds the payload once a session id is known.
 */
package com.torbeza.vpn.net

import java.util.UUID
import org.json.JSONObject

/** État du rapport de consommation initial. */
object BootstrapUsage {
    data class Pending(
        val owner: String,
        val profile: String,
        val revision: String,
        val auth: String,
        val stream: String,
        val up: Long,
        val down: Long,
        val blocked: Boolean = false
    ) {
        /**
         * parse rejects any entry whose map key differs from this value, so changing the stream
         * changes where the report belongs.
         */
        val key get() = "$owner:$stream"
        fun json() = JSONObject()
            .put("bootstrap", true)
            .put("profile_id", profile)
            .put("config_rev", revision)
            .put("auth_session", auth)
            .put("stream_id", stream)
            .put("bytes_up", up)
            .put("bytes_down", down)
            .put("usage_only", true)
            .put("blocked", blocked)

        /**
         * Drops profile, revision and auth and carries the session id instead. Throws
         * IllegalArgumentException unless sid passes AdmissionIdentity.uuid.
         */
        fun bound(sid: String, ended: Boolean = false): JSONObject {
            require(AdmissionIdentity.uuid(sid))
            return JSONObject()
                .put("session_id", sid)
                .put("stream_id", stream)
                .put("bytes_up", up)
                .put("bytes_down", down)
                .put("usage_only", true)
                .put("ended", ended)
        }
    }

    /**
     * A missing field or wrong type throws inside runCatching and yields null. Entries that carry
     * session_id, or lack a boolean true bootstrap or usage_only, are rejected.
     */
    fun parse(key: String, j: JSONObject, owner: String): Pending? = runCatching {
        if (owner.isBlank() ||
            j.opt("bootstrap") != true ||
            j.has("session_id") ||
            j.opt("usage_only") != true
        ) return null
        // blocked is false when absent, because optBoolean defaults to false.
        val pending = Pending(
            owner,
            j.getString("profile_id"),
            j.getString("config_rev"),
            j.getString("auth_session"),
            j.getString("stream_id"),
            j.getLong("bytes_up"),
            j.getLong("bytes_down"),
            j.optBoolean("blocked")
        )
        // La clé doit correspondre au propriétaire et au flux enregistrés.
        if (key != pending.key ||
            !listOf(pending.profile, pending.auth, pending.stream)
                .all(AdmissionIdentity::uuid) ||
            !Regex("[a-f0-9]{12}").matches(pending.revision) ||
            pending.up < 0 || pending.down < 0
        ) return null
        pending
    }.getOrNull()

    fun records(entries: Map<String, *>, owner: String): List<Pending> =
        entries.mapNotNull { (key, value) ->
            key.takeIf { it.startsWith("$owner:") }?.let {
                // A non-string value throws ClassCastException and the entry is skipped. Sorting
                // by stream keeps the order stable.
                runCatching { parse(it, JSONObject(value as String), owner) }.getOrNull()
            }
        }.sortedBy { it.stream }

    /**
     * The fresh report has a random stream and zero counters and is not written to entries here.
     */
    fun start(entries: Map<String, *>, owner: String, profile: String, revision: String, auth: String): Pending {
        require(owner.isNotBlank() && AdmissionIdentity.uuid(profile) && AdmissionIdentity.uuid(auth) &&
            Regex("[a-f0-9]{12}").matches(revision)
        )
        val pending = records(entries, owner).filter {
            !it.blocked && it.profile == profile && it.revision == revision && it.auth == auth
        }
        // Two or more matches throw rather than pick one arbitrarily.
        require(pending.size <= 1) { "Plusieurs rapports non rattachés pour ce serveur" }
        return pending.singleOrNull()
            ?: Pending(owner, profile, revision, auth, UUID.randomUUID().toString(), 0, 0)
    }

    /** Réémet le rapport sous un nouvel identifiant de flux. */
    fun reissueCancelled(p: Pending): Pending {
        require(!p.blocked)
        // The counters are kept, and the new stream gives a new key.
        return p.copy(stream = UUID.randomUUID().toString())
    }

    /**
     * Taking maxima means a stale reading never lowers a count: 100/50 merged with 80/70 gives
     * 100/70.
     */
    fun merge(p: Pending, up: Long, down: Long) = p.copy(
        up = maxOf(p.up, up),
        down = maxOf(p.down, down)
    )
}
