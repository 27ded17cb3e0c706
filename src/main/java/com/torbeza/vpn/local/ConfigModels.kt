/*
 * Serializes ConfigMeta under one-letter JSON keys, writing JSON null for unset times so that
 * reading them back restores null.
 */
package com.torbeza.vpn.local

import org.json.JSONObject

fun ConfigMeta.toJson(): JSONObject =
    JSONObject()
        .put("x", expiresMs ?: JSONObject.NULL)
        .put("h", hide).put("r", reshare).put("o", note).put("t", createdMs)
        .put("g", origin)
        .put("i", importByMs ?: JSONObject.NULL)
        .put("d", maxDevices).put("f", fileId).put("c", contact)

/**
 * Absent keys fall back to ConfigMeta's own defaults, so partial objects still load; isNull is
 * also true for a missing key.
 */
fun metaFromJson(j: JSONObject) = ConfigMeta(
    expiresMs = if (j.isNull("x")) null else j.getLong("x"),
    hide = j.optBoolean("h"), reshare = j.optBoolean("r", true),
    note = j.optString("o"), createdMs = j.optLong("t", System.currentTimeMillis()),
    origin = j.optString("g", "created"),
    importByMs = if (j.isNull("i") || !j.has("i")) null else j.getLong("i"),
    maxDevices = j.optInt("d", 0), fileId = j.optString("f"),
    contact = j.optString("c")
)
