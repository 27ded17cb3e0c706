/*
 * Unregisters a lifecycle observer when the Compose effect holding it is disposed, so events stop
 * reaching it afterwards.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MoneyFusionPaymentObserverDisposer(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
