/*
 * Turns the page state into a navigation callback, where each call overwrites the page being
 * shown.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal fun moreSetPage(page: MutableState<String>): (String) -> Unit = { page.value = it }
