/*
 * Launches external apps for support contact by handing a WhatsApp or email URI built by Contact
 * to the system as an intent, ignoring any failure to start it.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.torbeza.vpn.net.Contact

// ── Support ──────────────────────────────────────────────────────────────────

/**
 * Opens a WhatsApp conversation with [number] pre-filled with [text], via the
 * [Contact.whatsappLink] URI. Failures are ignored.
 */
fun openWhatsApp(ctx: Context, number: String, text: String = "") {
    // runCatching swallows launch errors, such as no app handling the URI, so the call then does
    // nothing.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context, such as the application.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(Contact.whatsappLink(number, text)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Opens the user's mail client to [address] with [subject] pre-filled, via an
 * [Intent.ACTION_SENDTO] intent on the [Contact.emailLink] URI. Failures are ignored.
 */
fun openEmail(ctx: Context, address: String, subject: String = "") {
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse(Contact.emailLink(address, subject)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** Opens the system settings screen named by [action]; false when no screen could be started. */
fun openSettings(ctx: Context, action: String): Boolean =
    runCatching { ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
