/*
 * Factory for the share-details flag; each call creates a fresh state starting at false, so the
 * details begin collapsed.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initialise l'état « détails de partage visibles » (repliés). */
internal object ShareDetailsStateInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
