/*
 * Starts a WhatsApp chat with a fixed number rather than the account's field, using the same
 * display-name greeting.
 */
package com.torbeza.vpn.ui

import android.content.Context
import com.torbeza.vpn.net.AccountInfo

internal class ContactWhatsAppNumber(private val context: Context, private val account: AccountInfo) : () -> Unit {
    override fun invoke() {
        openWhatsApp(context, "22600000000", "Bonjour, je suis ${account.displayName} sur Kala VPN.")
    }
}
