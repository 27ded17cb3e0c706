/*
 * Each fall below STARTED cancels the producer and each return restarts it from the beginning,
 * while the State keeps its last value in between.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/**
 * Variante de [produceState] qui ne produit une valeur que lorsque son
 * propriétaire de cycle de vie est au moins à l'état STARTED, et qui interrompt
 * le travail dès qu'il repasse au-dessous.
 */
@Composable
internal fun <T> produceStateStarted(
    initialValue: T,
    vararg keys: Any?,
    producer: suspend ProduceStateScope<T>.() -> Unit,
): State<T> {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The lifecycle is put in front of the caller's keys, so a different lifecycle owner restarts
    // production.
    return produceState<T>(initialValue, *arrayOf<Any?>(lifecycle, *keys)) {
        // The explicit label calls producer with the ProduceStateScope receiver, because inside
        // this block the receiver is the CoroutineScope of repeatOnLifecycle.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { this@produceState.producer() }
    }
}
