/*
 * Accounts tunnel traffic in a private preferences file: plain long totals, a "days" JSON object
 * of yyyy-MM-dd keys to [up, down] pairs, and a "sessions" JSON array in creation order.
 * beginSession appends a session and returns its id. record then uses that id to add byte deltas
 * to that session, today's bucket and the totals in one edit.
 */
package com.torbeza.vpn.service

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Local traffic accounting. Totals, a rolling per-day history and a capped
 * per-connection session index live in a dedicated prefs file.
 * All methods synchronize on the store.
 */
class UsageStore(ctx: Context) {
    data class Session(
        val id: String,
        val name: String,
        val startMs: Long,
        val durMs: Long,
        val up: Long,
        val down: Long,
    )

    private val p = ctx.getSharedPreferences("kala_usage", Context.MODE_PRIVATE)
    /**
     * A new formatter per call means no SimpleDateFormat is shared across threads, and Locale.US
     * keeps keys in ASCII digits so prefix matching and text sorting work.
     */
    private fun dayFmt() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    @Synchronized fun total(): Pair<Long, Long> = p.getLong("up", 0) to p.getLong("down", 0)

    @Synchronized fun day(key: String = dayFmt().format(Date())): Pair<Long, Long> =
        days().optJSONArray(key)?.let { it.getLong(0) to it.getLong(1) } ?: (0L to 0L)

    /**
     * The default prefix is the first seven characters of today's key, its year and month.
     */
    @Synchronized fun month(prefix: String = dayFmt().format(Date()).take(7)): Pair<Long, Long> {
        val d = days(); var up = 0L; var down = 0L
        for (k in d.keys()) if (k.startsWith(prefix)) {
            up += d.getJSONArray(k).getLong(0); down += d.getJSONArray(k).getLong(1)
        }
        return up to down
    }

    @Synchronized fun sessions(): List<Session> {
        val a = JSONArray(p.getString("sessions", "[]"))
        // Sessions are stored oldest first, so reversed() returns the newest session first.
        return (0 until a.length()).map { val o = a.getJSONObject(it); Session(o.getString("id"),
            o.getString("n"), o.getLong("s"), o.getLong("d"), o.getLong("u"), o.getLong("w")) }.reversed()
    }

    /** Register a connection that just came up; returns the session id. */
    @Synchronized fun beginSession(name: String, now: Long = System.currentTimeMillis()): String {
        val id = UUID.randomUUID().toString()
        val a = JSONArray(p.getString("sessions", "[]"))
        a.put(JSONObject().put("id", id).put("n", name).put("s", now).put("d", 0).put("u", 0).put("w", 0))
        // Keeps only the last 40 sessions.
        p.edit().putString("sessions", trim(a, 40).toString()).apply()
        return id
    }

    /**
     * Adds traffic deltas to the session, today's bucket and the totals.
     * Negative deltas are ignored.
     */
    @Synchronized fun record(id: String, durMs: Long, dUp: Long, dDown: Long) {
        // A negative delta skips the whole call, the duration update included.
        if (dUp < 0 || dDown < 0) return
        val a = JSONArray(p.getString("sessions", "[]"))
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            if (o.getString("id") == id)
                // Duration replaces the stored value while bytes add up; an id with no matching
                // session still counts toward today and the totals.
                o.put("d", durMs).put("u", o.getLong("u") + dUp).put("w", o.getLong("w") + dDown)
        }
        val d = days(); val k = dayFmt().format(Date()); val cur = d.optJSONArray(k)
        // A bucket of [100, 200] with deltas 5 and 7 becomes [105, 207].
        d.put(k, JSONArray().put((cur?.getLong(0) ?: 0) + dUp).put((cur?.getLong(1) ?: 0) + dDown))
        p.edit()
            .putLong("up", p.getLong("up", 0) + dUp)
            .putLong("down", p.getLong("down", 0) + dDown)
            .putString("sessions", a.toString())
            .putString("days", trimDays(d).toString())
            .apply()
    }

    @Synchronized fun reset() { p.edit().clear().apply() }

    private fun days(): JSONObject = JSONObject(p.getString("days", "{}"))

    private fun trim(a: JSONArray, max: Int): JSONArray {
        if (a.length() <= max) return a
        // With 41 entries and max 40, indices 1 to 40 are copied and the oldest entry is dropped.
        return JSONArray().also { for (i in a.length() - max until a.length()) it.put(a.get(i)) }
    }
    private fun trimDays(d: JSONObject): JSONObject {
        // These keys sort as text in date order, so dropLast(400) leaves only the oldest keys to
        // remove; 402 keys lose the first two.
        val keys = d.keys().asSequence().sorted().toList()
        for (k in keys.dropLast(400)) d.remove(k)   // keep the newest 400 day buckets
        return d
    }
}
