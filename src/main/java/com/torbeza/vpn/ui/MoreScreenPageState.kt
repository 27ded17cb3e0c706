package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Page affichée du menu « Plus » ; "menu" au départ. */
internal fun morePage(): MutableState<String> = mutableStateOf("menu")
