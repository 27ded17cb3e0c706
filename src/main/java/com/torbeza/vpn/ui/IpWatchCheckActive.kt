/*
 * A suspending guard that runs IpWatchSearch.active with the given subscription,
 * assistant, context, lifecycle and flags. It throws IllegalStateException when that call returns
 * false, so a caller can abort a sequence with a single call.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.torbeza.vpn.radio.AirplaneAssistant

internal suspend fun ipWatchCheckActive(
    sub: Int,
    assistant: AirplaneAssistant,
    ctx: Context,
    lifecycle: Lifecycle,
    stopRequested: MutableState<Boolean>,
    autoRun: MutableState<Boolean>,
    autoEnabled: MutableState<Boolean>
) {
    check(
        IpWatchSearch.active(
            sub,
            assistant,
            ctx,
            lifecycle,
            stopRequested,
            autoRun,
            autoEnabled
        )
    )
}
