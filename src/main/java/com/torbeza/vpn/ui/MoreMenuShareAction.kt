package com.torbeza.vpn.ui

/** Ouvre la page "share". */
internal fun shareAndWinAction(onOpen: (String) -> Unit): () -> Unit = { onOpen("share") }
