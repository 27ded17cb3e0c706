/*
 * Share-file callback: on each click it reads the current export name from its state and passes
 * it, together with the fixed text, to ShareTools.shareFile.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torbeza.vpn.local.ShareTools

internal class ShareDialogShareFileAction(
    private val ctx: Context,
    private val text: String,
    private val exportName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The name is read here, not captured, so a rename after the callback was built still
        // applies.
        ShareTools.shareFile(ctx, getShareDialogExportName(exportName), text)
    }
}
