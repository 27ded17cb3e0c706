/*
 * Copies the given code to the clipboard as plain text. It then posts a confirmation through
 * vm.notice.
 */
package com.torbeza.vpn.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class MyIdCopyAction(
    private val clipboard: ClipboardManager,
    private val code: String,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(code))
        // The notice is set only after setText has returned.
        vm.notice.value = "Code appareil copié."
    }
}
