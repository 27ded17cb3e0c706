/*
 * Shared singleton callback that does nothing, for slots that need an action but no effect.
 */
package com.torbeza.vpn.ui

internal object ConfigsScreenNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
