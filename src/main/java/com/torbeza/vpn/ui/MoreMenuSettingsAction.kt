package com.torbeza.vpn.ui

/** Réglages : ouvre la page "settings". */
internal fun settingsAction(onOpen: (String) -> Unit): () -> Unit = { onOpen("settings") }
