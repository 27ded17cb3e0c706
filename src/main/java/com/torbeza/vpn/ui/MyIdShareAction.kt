/*
 * Shares the code as text through ShareTools, using the given context.
 */
package com.torbeza.vpn.ui

import android.content.Context
import com.torbeza.vpn.local.ShareTools

internal class MyIdShareAction(
    private val ctx: Context,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        ShareTools.shareText(ctx, code)
    }
}
