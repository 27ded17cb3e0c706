package com.torbeza.vpn.ui

/** Outils : ouvre la page "tools". */
internal fun toolsAction(onOpen: (String) -> Unit): () -> Unit = { onOpen("tools") }
