/*
 * Cancels whatever job the shared state holds when Compose disposes the effect.
 */
package com.torbeza.vpn.ui

/** Ensures any in-flight speed test is cancelled when the screen leaves composition. */
internal class JobCancelOnDispose(private val jobState: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Null means no test is running.
     */
    override fun dispose() { jobState.value?.cancel() }
}
