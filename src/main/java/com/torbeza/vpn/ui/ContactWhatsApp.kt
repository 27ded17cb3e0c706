/*
 * Starts a WhatsApp chat with the account's own number, with a greeting that names the user.
 */
package com.torbeza.vpn.ui

import android.content.Context
import com.torbeza.vpn.net.AccountInfo

internal class ContactWhatsApp(private val context: Context, private val account: AccountInfo) : () -> Unit {
    override fun invoke() {
        // The whatsapp field must be non-null here, because !! throws otherwise.
        openWhatsApp(context, account.whatsapp!!, "Bonjour, je suis ${account.displayName} sur Kala VPN.")
    }
}
