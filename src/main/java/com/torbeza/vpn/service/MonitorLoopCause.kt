/*
 * Maps a monitoring error to its direct cause, or null when there is none.
 */
package com.torbeza.vpn.service

/** Extrait la cause directe d'une erreur de la surveillance. */
object MonitorLoopCause : (Throwable) -> Throwable? {
    override fun invoke(error: Throwable): Throwable? = error.cause
}
