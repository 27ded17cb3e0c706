/*
 * Deletes the config captured at construction through the view model, then clears the pending
 * deletion.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.local.LocalConfig

internal class ConfigsScreenDeleteConfirm(
    private val vm: AppViewModel,
    private val c: LocalConfig,
    private val deleting: MutableState<LocalConfig?>,
) : () -> Unit {
    override fun invoke() {
        // The id comes from c, not from the current value of deleting.
        vm.deleteLocal(c.id)
        deleting.value = null
    }
}
