/*
 * Builds a menu callback that asks onOpen to show the "appearance" page.
 */
package com.torbeza.vpn.ui

internal fun openAppearance(onOpen: (String) -> Unit): () -> Unit = { onOpen("appearance") }
