/*
 * Builds a callback that shares a download message ending with Updater.publicLink through
 * ShareTools.shareText.
 */
package com.torbeza.vpn.ui

import android.content.Context
import com.torbeza.vpn.local.ShareTools
import com.torbeza.vpn.update.Updater

/**
 * The link is read each time the callback runs, not when it is built.
 */
internal fun shareLink(ctx: Context): () -> Unit = {
    ShareTools.shareText(ctx, "Téléchargez KalaVPN Pro : " + Updater.publicLink)
}
