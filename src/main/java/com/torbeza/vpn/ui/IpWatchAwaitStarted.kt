/*
 * Suspends until the lifecycle reaches STARTED, polling every 100 ms, and returns at once if it is
 * already started.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay

internal suspend fun ipWatchAwaitStarted(
    lifecycle: Lifecycle,
    stopRequested: MutableState<Boolean>
) {
    while (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        // Throws IllegalStateException as soon as rememberIpWatchStopRequested reports true for
        // stopRequested.
        check(!rememberIpWatchStopRequested(stopRequested))
        delay(100L)
    }
}
