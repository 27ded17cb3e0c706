package com.torbeza.vpn.service

/** Événement remonté par l'appli. */
data class ClientEvent(val timeMs: Long, val kind: EventKind, val text: String)
