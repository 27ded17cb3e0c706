/*
 * Builds a menu callback that routes to the "usage" page through onOpen.
 */
package com.torbeza.vpn.ui

/**
 * Nothing opens until the returned lambda is invoked.
 */
internal fun openUsage(onOpen: (String) -> Unit): () -> Unit = { onOpen("usage") }
