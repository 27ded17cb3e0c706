package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Page de retour du sous-écran de partage ; "menu" par défaut. */
internal fun shareReturn(): MutableState<String> = mutableStateOf("menu")
