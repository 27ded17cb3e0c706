/*
 * Composable button label that follows the same step rule: "Retour" on step 1, where a click goes
 * back, and "Annuler" otherwise.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class BackOrCancelLabel(
  private val step: MutableIntState
) {
  @Composable
  operator fun invoke(buttonScope: RowScope) {
    Text(if (step.intValue == 1) "Retour" else "Annuler")
  }
}
