/*
 * Copies each edit of the app search text into the query state unchanged.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

internal class AppsQueryChanged(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
