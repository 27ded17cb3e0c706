/*
 * Classifies and selects stored usage reports whose keys have the form owner:stream. summarize
 * counts one owner's entries by kind. terminalReports picks at most two ended reports from manager
 * sessions, and nextKeys pages through plain keys. Both selectors resume after a given key and
 * wrap around, so passing back the last key that could not be handled moves on to later entries
 * first. needsTerminal compares byte totals with acknowledged ones.
 */
package com.torbeza.vpn.net

import org.json.JSONObject
import java.util.UUID

/**
 * Examen des rapports d'usage en attente, rangés par clé "propriétaire:flux".
 */
object PendingUsageAudit {
    const val PREFS_NAME = "kala_pending_usage_v2"
    internal val prefsLock = Any()

    /**
     * bootstrap defaults to 0.
     */
    data class Summary(
        val total: Int,
        val manager: Int,
        val terminal: Int,
        val legacy: Int,
        val unreadable: Int,
        val bootstrap: Int = 0,
    )

    /**
     * Each entry under the owner's prefix lands in exactly one of unreadable, bootstrap, manager
     * or legacy, so total equals their sum. terminal is a subset of manager. A blank owner throws
     * IllegalArgumentException here, while the other methods return an empty list.
     */
    fun summarize(
        entries: Map<String, *>,
        owner: String,
        isManager: (String) -> Boolean,
    ): Summary {
        require(owner.isNotBlank())
        var total = 0
        var manager = 0
        var terminal = 0
        var legacy = 0
        var unreadable = 0
        var bootstrap = 0
        for ((key, raw) in entries) {
            if (!key.startsWith("$owner:")) continue
            total++
            val value = raw as? String
            // A non-string value becomes empty text, which fails to parse and is counted as
            // unreadable.
            val json = try { JSONObject(value.orEmpty()) } catch (_: Throwable) { null }
            if (json == null) { unreadable++; continue }
            if (BootstrapUsage.parse(key, json, owner) != null) {
                bootstrap++
                continue
            }
            val sessionId = json.optString("session_id")
            val streamId = json.optString("stream_id")
            // Missing byte counts default to -1 and fail the check. optBoolean also accepts the
            // string "true" for usage_only.
            if (!uuid(sessionId) ||
                !uuid(streamId) ||
                key != "$owner:$streamId" ||
                !json.optBoolean("usage_only") ||
                json.optLong("bytes_up", -1L) < 0L ||
                json.optLong("bytes_down", -1L) < 0L
            ) { unreadable++; continue }
            if (isManager(sessionId)) {
                manager++
                if (json.optBoolean("ended")) terminal++
            } else legacy++
        }
        return Summary(total, manager, terminal, legacy, unreadable, bootstrap)
    }

    fun terminalReports(
        entries: Map<String, *>,
        owner: String,
        after: String?,
        isManager: (String) -> Boolean,
    ): List<Pair<String, String>> {
        if (owner.isBlank()) return emptyList()
        // Here usage_only and ended must be boolean true, so the string "true" is rejected even
        // though summarize accepts it. Entries that cannot be parsed are dropped silently.
        val candidates = entries.mapNotNull { (key, raw) ->
            val value = raw as? String ?: return@mapNotNull null
            val json = try { JSONObject(value) } catch (_: Throwable) { return@mapNotNull null }
            val sessionId = json.optString("session_id")
            val streamId = json.optString("stream_id")
            if (!key.startsWith("$owner:") ||
                !uuid(sessionId) || !uuid(streamId) ||
                key != "$owner:$streamId" ||
                json.opt("usage_only") != true ||
                json.opt("ended") != true ||
                json.optLong("bytes_up", -1L) < 0L ||
                json.optLong("bytes_down", -1L) < 0L ||
                !isManager(sessionId)
            ) null else key to value
        }.sortedBy { it.first }
        if (candidates.isEmpty()) return emptyList()
        // Example with sorted keys a, b, c: after "b" gives start 2 and the result [c, a]. An
        // after key at or past "c" gives no match, so start is 0 and the result is [a, b].
        val start = after?.let { faulty ->
            candidates.indexOfFirst { it.first > faulty }.takeIf { it >= 0 }
        } ?: 0
        return (candidates.drop(start) + candidates.take(start)).take(2)
    }

    /**
     * Applies the same wrap-around order to bare keys, skipping activeKey, without reading any
     * values.
     */
    fun nextKeys(
        keys: Collection<String>,
        owner: String,
        activeKey: String,
        after: String?,
        limit: Int = 2,
    ): List<String> {
        if (owner.isBlank() || limit <= 0) return emptyList()
        val candidates = keys
            .filter { it.startsWith("$owner:") && it != activeKey }
            .sorted()
        if (candidates.isEmpty()) return emptyList()
        val start = after?.let { faulty ->
            candidates.indexOfFirst { it > faulty }.takeIf { it >= 0 }
        } ?: 0
        return (candidates.drop(start) + candidates.take(start)).take(limit)
    }

    /**
     * Example: an ack of (100, 50) with totals of (100, 60) returns true, while equal or lower
     * totals return false.
     */
    fun needsTerminal(ack: Pair<Long, Long>?, totals: Pair<Long, Long>): Boolean {
        return ack == null || totals.first > ack.first || totals.second > ack.second
    }

    /**
     * Accepts only canonical lowercase text. UUID.toString is lowercase and zero-padded, so
     * uppercase or unpadded input fails the round-trip comparison.
     */
    private fun uuid(value: String) = try { UUID.fromString(value).toString() == value } catch (_: Throwable) { false }
}
