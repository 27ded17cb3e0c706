package com.torbeza.vpn.engine

/** A probe endpoint; expectStatus is the HTTP status a healthy link returns. */
data class ProbeTarget(
    val name: String,
    val host: String,
    val port: Int,
    val tls: Boolean,
    val path: String,
    val expectStatus: Int,
)
