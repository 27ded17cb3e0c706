package com.torbeza.vpn.service

/**
 * Upload and download rates in bits per second, both zero by default.
 */
data class Rate(val upBps: Long = 0, val downBps: Long = 0)
