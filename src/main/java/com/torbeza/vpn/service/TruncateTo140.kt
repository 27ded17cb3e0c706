/*
 * Trims surrounding whitespace, then keeps at most the first 140 characters.
 */
package com.torbeza.vpn.service

/** Tronque un texte, sans ses blancs de bord, à 140 caractères. */
object TruncateTo140 : (String) -> CharSequence {
    override fun invoke(text: String): String = text.trim().take(140)
}
