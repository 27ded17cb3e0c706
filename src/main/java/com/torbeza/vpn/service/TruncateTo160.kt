/*
 * Trims surrounding whitespace, then keeps at most the first 160 characters.
 */
package com.torbeza.vpn.service

/** Tronque un texte, sans ses blancs de bord, à 160 caractères. */
object TruncateTo160 : (String) -> CharSequence {
    override fun invoke(text: String): String = text.trim().take(160)
}
