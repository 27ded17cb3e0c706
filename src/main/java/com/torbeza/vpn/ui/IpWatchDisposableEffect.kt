/*
 * Marks the IP watch page visible while it is in composition, and on disposal hides it and may
 * raise a stop request. Only these shared flags are read or set here; the search itself is not
 * touched.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class IpWatchDisposableEffect(
    private val pageVisibleState: MutableState<Boolean>,
    private val runningState: MutableState<Boolean>,
    private val autoRunState: MutableState<Boolean>,
    private val stopRequestedState: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        pageVisibleState.value = true
        return scope.onDispose {
            // Cleared first so the page reads as hidden even when no stop is raised.
            pageVisibleState.value = false
            // A manual search is asked to stop when the page goes away; an automatic run keeps going.
            if (runningState.value && !autoRunState.value) {
                stopRequestedState.value = true
            }
        }
    }
}
