/*
 * Stores every local configuration as one JSON array string under "list" in encrypted preferences.
 * Each save or delete rereads the whole array and rewrites it.
 */
package com.torbeza.vpn.local

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class LocalStore(ctx: Context) {
    private val prefs = SecurePrefs.open(ctx, "kala_local")

    fun all(): List<LocalConfig> {
        val a = JSONArray(prefs.getString("list", "[]"))
        return (0 until a.length()).map { fromJson(a.getJSONObject(it)) }
    }

    fun get(id: String): LocalConfig? = all().firstOrNull { it.id == id }

    fun save(c: LocalConfig) {
        // Drops any entry with the same id before appending, so saving replaces that entry and
        // moves it to the end.
        write(all().filter { it.id != c.id } + c)
    }

    fun delete(id: String) {
        write(all().filter { it.id != id })
    }

    private fun write(list: List<LocalConfig>) {
        prefs.edit().putString("list", JSONArray(list.map { toJson(it) }).toString()).apply()
    }

    /** Returns false if now is > 10min behind the last-seen time. */
    fun noteTime(now: Long = System.currentTimeMillis()): Boolean {
        val last = prefs.getLong("last_seen", 0L)
        // With last at 1,000,000, a now of 300,000 returns false. A now of 500,000 returns true
        // but is not stored, since only later times advance last_seen.
        if (now + 600_000 < last) return false
        if (now > last) prefs.edit().putLong("last_seen", now).apply()
        return true
    }

    private fun toJson(c: LocalConfig): JSONObject =
        JSONObject().put("id", c.id).put("name", c.name).put("protocol", c.protocol)
            .put("cfg", c.cfg).put("meta", c.meta.toJson())

    private fun fromJson(j: JSONObject): LocalConfig = LocalConfig(
        id = j.getString("id"), name = j.getString("name"), protocol = j.getString("protocol"),
        cfg = j.getJSONObject("cfg"), meta = metaFromJson(j.getJSONObject("meta"))
    )
}
