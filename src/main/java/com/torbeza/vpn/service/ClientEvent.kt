package com.torbeza.vpn.service

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Événement remonté par l'appli. */
data class ClientEvent(val timeMs: Long, val kind: EventKind, val text: String) {
    val message: String get() = text
    val day: String get() = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(timeMs))
    val time: String get() = SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(Date(timeMs))
}
