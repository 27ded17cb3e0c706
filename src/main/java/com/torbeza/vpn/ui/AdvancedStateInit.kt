/*
 * Factory for the advanced-page flag, usable as a remember initializer; each call returns a new
 * state starting at false.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initialise l'état « page Avancé visible ». */
internal object AdvancedStateInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
