/*
 * Composable button label driven by a caller-owned testing flag.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TestButtonLabel(testing: MutableState<Boolean>) {
    // Reading testing.value here makes the label recompose whenever the flag switches between the
    // in-progress and idle texts.
    Text(
        text = if (testing.value) "Test en cours…" else "Tester la connexion",
        style = MaterialTheme.typography.labelLarge,
    )
}
