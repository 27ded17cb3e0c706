package com.torbeza.vpn.ui

/** Test de vitesse : ouvre la page "speed". */
internal fun speedTestAction(onOpen: (String) -> Unit): () -> Unit = { onOpen("speed") }
