/*
 * Holds the metadata kept beside each configuration; createdMs defaults to the clock at
 * construction, and a null expiresMs never expires.
 */
package com.torbeza.vpn.local

data class ConfigMeta(
    val expiresMs: Long? = null,
    val hide: Boolean = false,
    val reshare: Boolean = true,
    val note: String = "",
    val createdMs: Long = System.currentTimeMillis(),
    val origin: String = "created",
    val importByMs: Long? = null,
    val maxDevices: Int = 0,
    val fileId: String = "",
    val contact: String = ""
)
