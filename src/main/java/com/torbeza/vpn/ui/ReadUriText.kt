/*
 * Reads a content URI as UTF-8 text through the view model's bounded reader. It returns null when
 * the stream can't be opened, the reader returns null, or anything throws.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.net.Uri

internal class ReadUriText(
        private val context: Context,
        private val uri: Uri,
        private val viewModel: AppViewModel,
    ) {
    operator fun invoke(): String? =
        runCatching {
            // use closes the stream even when reading fails.
            context.contentResolver.openInputStream(uri)?.use { input ->
                val bytes = viewModel.readBoundedImport(input)
                bytes?.let { String(it, Charsets.UTF_8) }
            }
        }.getOrNull()
}
