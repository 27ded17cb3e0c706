package com.torbeza.vpn.ui

/** Test des hôtes : ouvre la page "alive". */
internal fun hostAliveAction(onOpen: (String) -> Unit): () -> Unit = { onOpen("alive") }
