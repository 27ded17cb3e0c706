/*
 * Decrypts an export record's key, iv and ct JSON fields into plain text with DeviceKey.
 */
package com.torbeza.vpn.ui

import com.torbeza.vpn.auth.DeviceKey

import org.json.JSONObject

internal class ExportPlainDecrypt(private val r: JSONObject) {
    operator fun invoke(): String =
        DeviceKey.decrypt(r.getString("key"), r.getString("iv"), r.getString("ct"))
}
