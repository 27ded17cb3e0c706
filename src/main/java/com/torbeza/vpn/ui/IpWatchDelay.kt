/*
 * Suspends the coroutine for millis milliseconds without blocking its thread, and cancellation
 * ends the wait early.
 */
package com.torbeza.vpn.ui

import kotlinx.coroutines.delay

internal suspend fun ipWatchDelay(millis: Long) {
    delay(millis)
}
