/*
 * Builds WhatsApp and mailto links and formats phone numbers for display. Each method strips the
 * number to its digits first.
 */
package com.torbeza.vpn.net

import java.net.URLEncoder

/** Liens et formats des canaux d'assistance. */
object Contact {
    const val SUPPORT_WHATSAPP = "22600000000"
    const val SUPPORT_EMAIL = "support@support.example"

    fun digits(number: String) = number.filter { it.isDigit() }

    /**
     * URLEncoder encodes spaces as "+", so they become %20. Blank text omits the query.
     */
    fun whatsappLink(number: String, text: String = "") =
        "https://wa.me/${digits(number)}" +
            text.takeIf { it.isNotBlank() }
                ?.let { "?text=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}" }
                .orEmpty()

    /**
     * Only the subject is encoded, and the address is inserted as given.
     */
    fun emailLink(address: String, subject: String = "") =
        "mailto:$address" +
            subject.takeIf { it.isNotBlank() }
                ?.let { "?subject=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}" }
                .orEmpty()

    fun pretty(number: String): String {
        val d = digits(number)
        // For example, "22612345678" becomes "+226 12 34 56 78".
        if (d.startsWith("226") && d.length == 11) return d.substring(3).chunked(2).joinToString(" ").let { "+226 $it" }
        return if (d.isEmpty()) "" else "+$d"
    }
}
