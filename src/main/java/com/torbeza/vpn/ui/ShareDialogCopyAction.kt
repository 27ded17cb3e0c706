/*
 * Copy callback: it puts the fixed text on the clipboard as an AnnotatedString, then posts a
 * French confirmation message through the view model's notice state.
 */
package com.torbeza.vpn.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class ShareDialogCopyAction(
    private val clipboard: ClipboardManager,
    private val text: String,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(text))
        vm.notice.value = "Texte chiffré copié."
    }
}
