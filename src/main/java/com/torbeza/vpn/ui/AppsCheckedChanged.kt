/*
 * Adds the package on true and removes one occurrence on false, so the list follows the checkbox
 * value rather than flipping.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AppsCheckedChanged(
    private val checked: SnapshotStateList<String>,
    private val pkg: String
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) checked.add(pkg) else checked.remove(pkg)
    }
}
