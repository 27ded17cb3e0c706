/*
 * Copies the Share mode proxy address to the clipboard as address:port, reading the current
 * ShareStatus at click time rather than at construction.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.torbeza.vpn.share.ShareStatus

/** Copie l'adresse du mode Partage (adresse + port HTTP) dans le presse-papiers. */
internal class CopyProxyAddressAction(
    private val clipboard: ClipboardManager,
    private val status: State<ShareStatus>,
) : () -> Unit {
    override fun invoke() {
        // For example, address host and httpPort 8080 give the text "host:8080".
        clipboard.setText(AnnotatedString("${status.value.address}:${status.value.httpPort}"))
    }
}
