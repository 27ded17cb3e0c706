/*
 * Cancels a pending deletion by setting deleting to null. The view model is left untouched.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.local.LocalConfig

internal class ConfigsScreenDeleteCancel(
    private val deleting: MutableState<LocalConfig?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = null
    }
}
