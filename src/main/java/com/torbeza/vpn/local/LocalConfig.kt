/*
 * Pairs a named configuration and its protocol with metadata. A null expiresMs never expires, and
 * a now equal to expiresMs still counts as valid.
 */
package com.torbeza.vpn.local

import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.net.profileFromConfig

import java.util.UUID

import org.json.JSONObject

data class LocalConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val protocol: String,
    val cfg: JSONObject,
    val meta: ConfigMeta = ConfigMeta()
) {
    /**
     * Reparses the cfg text into a copy before adding protocol, which leaves the stored cfg
     * untouched.
     */
    fun toProfile(): Profile =
        profileFromConfig(name, JSONObject(cfg.toString()).put("protocol", protocol))

    fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
        meta.expiresMs?.let { now > it } ?: false
}
