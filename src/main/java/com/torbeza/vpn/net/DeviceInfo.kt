/*
 * Holds a device's ids, name and last-seen text.
 */
package com.torbeza.vpn.net

data class DeviceInfo(val id: String, val deviceUid: String, val name: String, val lastSeen: String)
