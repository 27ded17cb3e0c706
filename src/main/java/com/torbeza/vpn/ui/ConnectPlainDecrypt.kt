/*
 * Turns a downloaded managed config into plain text by passing the key, iv and ct strings from its
 * JSON to DeviceKey.
 */
package com.torbeza.vpn.ui

import com.torbeza.vpn.auth.DeviceKey
import com.torbeza.vpn.net.ManagedConfigCache

internal class ConnectPlainDecrypt(private val download: ManagedConfigCache.Download) {
    operator fun invoke(): String =
        DeviceKey.decrypt(
            download.json.getString("key"),
            download.json.getString("iv"),
            download.json.getString("ct"),
        )
}
