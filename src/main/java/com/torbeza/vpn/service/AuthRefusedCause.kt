/*
 * Maps a connection failure to its direct cause, or null when there is none.
 */
package com.torbeza.vpn.service

/** Extrait la cause directe d'un échec de connexion. */
object AuthRefusedCause : (Throwable) -> Throwable? {
    override fun invoke(error: Throwable): Throwable? = error.cause
}
