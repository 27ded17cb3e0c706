/*
 * Turns server JSON into the app's model objects: a profile list, account details with their
 * devices, and one connection profile built from a config object. Required fields are read with
 * get calls, so a missing one throws JSONException out of the parser and nothing partial is
 * returned. Optional fields fall back to fixed defaults, or to null through the shared helper.
 */
package com.torbeza.vpn.net

import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.model.Protocol
import org.json.JSONObject

/**
 * Maps both an absent key and an explicit JSON null to Kotlin null; any other value is read with
 * getString.
 */
private fun optNullableString(j: JSONObject, k: String): String? =
    if (j.isNull(k) || !j.has(k)) null else j.getString(k)

/**
 * Each array element becomes one ProfileInfo. A missing "profiles" array, or an element without
 * id, display_name or protocol, throws and aborts the whole list. Region falls back to an empty
 * string and expired to false.
 */
fun parseProfiles(j: JSONObject): List<ProfileInfo> {
    val a = j.getJSONArray("profiles")
    return (0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        ProfileInfo(
            o.getString("id"),
            o.getString("display_name"),
            o.getString("protocol"),
            o.optString("region", ""),
            optNullableString(o, "country_code"),
            optNullableString(o, "expires_at"),
            expired = o.optBoolean("expired", false),
            removalAt = optNullableString(o, "removal_at"),
        )
    }
}

fun parseAccount(j: JSONObject): AccountInfo {
    // The "devices" array is required. A device's name and last_seen_at fall back to an empty
    // string rather than null.
    val devs = j.getJSONArray("devices")
    val devices = (0 until devs.length()).map { i ->
        val o = devs.getJSONObject(i)
        DeviceInfo(
            o.getString("id"),
            o.getString("device_uid"),
            optNullableString(o, "name") ?: "",
            optNullableString(o, "last_seen_at") ?: "",
        )
    }
    // quota_mb becomes null when it is absent or null. display_name is the trimmed server value
    // when it is not blank; otherwise it is the username, unless that starts with "ac-", in which
    // case it is the fixed label. For example, a blank name with "alice" gives "alice", while a
    // blank name with "ac-42" gives "Compte par code".
    return AccountInfo(
        j.getString("username"),
        optNullableString(j, "email"),
        j.getString("status"),
        optNullableString(j, "expires_at"),
        j.getInt("max_devices"),
        if (j.isNull("quota_mb")) null else j.getLong("quota_mb"),
        j.getLong("used_mb"),
        devices,
        // Lecture tolérante : ces champs peuvent manquer.
        canExport = j.optBoolean("can_export", false),
        role = j.optString("role", "user"),
        exportLeft = if (j.isNull("export_left") || !j.has("export_left")) null else j.getInt("export_left"),
        exportLimit = if (j.isNull("export_limit") || !j.has("export_limit")) null else j.getInt("export_limit"),
    whatsapp = optNullableString(j, "whatsapp"),
    displayName = optNullableString(j, "display_name")?.trim()?.takeIf { it.isNotBlank() }
        ?: j.getString("username").takeUnless { it.startsWith("ac-") } ?: "Compte par code",
    )
}

/**
 * The protocol text is uppercased before valueOf, so "vless" matches VLESS, but an unknown name
 * throws IllegalArgumentException. The mux default compares the protocol case-insensitively:
 * "Trojan" with no network gives false.
 */
fun profileFromConfig(name: String, j: JSONObject): Profile =
    Profile(
        name = name,
        protocol = Protocol.valueOf(j.getString("protocol").uppercase()),
        host = j.getString("host"),
        port = j.getInt("port"),
        uuid = j.optString("uuid"),
        username = j.optString("username"),
        password = j.optString("password"),
        method = j.optString("method"),
        network = j.optString("network", "tcp"),
        security = j.optString("security", "none"),
        sni = j.optString("sni"),
        path = j.optString("path"),
        hostHeader = j.optString("hostHeader"),
        allowInsecure = j.optBoolean("allowInsecure"),
        // Sans valeur explicite, le mux est désactivé uniquement pour trojan sur le réseau tcp.
        mux = j.optBoolean("mux", !(
                j.optString("protocol").equals("trojan", true) &&
                    j.optString("network", "tcp") == "tcp")),
        fingerprint = j.optString("fingerprint"),
        alterId = j.optInt("alterId", 0),
        alpn = j.optString("alpn"),
        cipher = j.optString("cipher"),
        httpProxy = j.optString("httpProxy"),
        httpProxyPayload = j.optString("httpProxyPayload"),
        transport = j.optString("transport"),
        payload = j.optString("payload"),
        udpgw = j.optInt("udpgw", 0),
        nsDomain = j.optString("nsDomain"),
        dnsResolver = j.optString("dnsResolver", "8.8.8.8:53"),
        pubKey = j.optString("pubKey"),
    )
