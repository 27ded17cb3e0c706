/*
 * Holds the account details shown to a user, with display name defaulting to the username and
 * export settings defaulting to disabled.
 */
package com.torbeza.vpn.net

data class AccountInfo(
    val username: String,
    val email: String?,
    val status: String,
    val expiresAt: String?,
    val maxDevices: Int,
    val quotaMb: Long?,
    val usedMb: Long,
    val devices: List<DeviceInfo>,
    val canExport: Boolean = false,
    val role: String = "user",
    val exportLeft: Int? = null,
    val exportLimit: Int? = null,
    val whatsapp: String? = null,
    val displayName: String = username,
)
