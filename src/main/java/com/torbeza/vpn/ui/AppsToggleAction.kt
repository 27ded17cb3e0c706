/*
 * Flips whether a package is in the checked list: removes it if present, otherwise appends it.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AppsToggleAction(
    private val checked: SnapshotStateList<String>,
    private val pkg: String
) : () -> Unit {
    override fun invoke() {
        if (checked.contains(pkg)) checked.remove(pkg) else checked.add(pkg)
    }
}
