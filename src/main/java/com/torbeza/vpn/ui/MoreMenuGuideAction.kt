package com.torbeza.vpn.ui

/** Guide : ouvre la page "guide". */
internal fun openGuide(onOpen: (String) -> Unit): () -> Unit = { onOpen("guide") }
