package com.torbeza.vpn.service

/**
 * Tunnel connectivity state.
 *
 * @property DISCONNECTED No active connection.
 * @property CONNECTING Starting up.
 * @property CONNECTED Connected and passing traffic.
 * @property ERROR Failed to start or stopped unexpectedly.
 */
enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
