/*
 * Commits the chosen split mode and the checked packages to settings, then closes. The list
 * becomes a new set, so duplicates collapse and later edits to checked don't reach settings.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torbeza.vpn.settings.AppSettings

internal class AppsConfirmAction(
    private val settings: AppSettings,
    private val checked: SnapshotStateList<String>,
    private val onClose: () -> Unit,
    private val mode: MutableIntState
) : () -> Unit {
    override fun invoke() {
        settings.splitMode = mode.intValue
        settings.splitApps = checked.toSet()
        onClose()
    }
}
