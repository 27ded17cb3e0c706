/*
 * Composable button label that shows a preparing message while working is true, and otherwise the
 * amount, e.g. "Payer 1500 FCFA".
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PaymentButtonLabel(
  private val selectedTotal: Int,
  private val working: MutableState<Boolean>
) {
  @Composable
  operator fun invoke(buttonScope: RowScope) {
    Text(if (working.value) "Préparation…" else "Payer $selectedTotal FCFA")
  }
}
