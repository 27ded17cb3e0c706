/*
 * Opens the fixed admin web page in an external viewer and returns false instead of throwing if
 * the check or the launch fails.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

fun openProAdministration(context: Context): Boolean = runCatching {
    val uri = Uri.parse("https://admin-pro.vpn-provider.example/admin/")
    // Only open the expected HTTPS admin page, without embedded credentials.
    require(uri.scheme == "https" && uri.path == "/admin/" && uri.userInfo == null)
    // FLAG_ACTIVITY_NEW_TASK is needed because the caller may pass a non-Activity context.
    context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}.isSuccess
