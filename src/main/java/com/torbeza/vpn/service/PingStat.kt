package com.torbeza.vpn.service

/**
 * Pairs a ping value `ms` with a jitter, both zero by default.
 */
data class PingStat(val ms: Long = 0, val jitter: Long = 0)
