/*
 * Packs a subscription id, an AirplaneAssistant, a context, a lifecycle and three flag states into
 * a () -> Boolean, so each invoke() runs IpWatchSearch.active again.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.torbeza.vpn.radio.AirplaneAssistant

internal class IpWatchActive(
    private val sub: Int,
    private val assistant: AirplaneAssistant,
    private val ctx: Context,
    private val lifecycle: Lifecycle,
    private val stopRequested: MutableState<Boolean>,
    private val autoRun: MutableState<Boolean>,
    private val autoEnabled: MutableState<Boolean>
) : () -> Boolean {
    /**
     * Nothing is cached, so the result follows whatever the flag states hold at call time.
     */
    override fun invoke(): Boolean {
        return IpWatchSearch.active(
            sub,
            assistant,
            ctx,
            lifecycle,
            stopRequested,
            autoRun,
            autoEnabled
        )
    }
}
