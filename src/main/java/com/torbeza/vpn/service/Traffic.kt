package com.torbeza.vpn.service

/** Octets émis (upBytes) et reçus (downBytes). */
data class Traffic(val upBytes: Long = 0, val downBytes: Long = 0)
