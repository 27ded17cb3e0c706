/*
 * Opens an email to the fixed support address, with a subject that carries the account display
 * name.
 */
package com.torbeza.vpn.ui

import android.content.Context
import com.torbeza.vpn.net.AccountInfo

internal class ContactEmail(private val context: Context, private val account: AccountInfo) : () -> Unit {
    override fun invoke() {
        openEmail(context, "support@vpn-support.example", "Kala VPN : ${account.displayName}")
    }
}
