/*
 * Click handler for a two-step flow: on step 1 it goes back to step 0 and clears the error;
 * otherwise it calls onClose.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class CloseOrBackAction(
  private val onClose: () -> Unit,
  private val step: MutableIntState,
  private val error: MutableState<String?>
) : () -> Unit {
  override fun invoke() {
    if (step.intValue == 1) {
      step.intValue = 0
      error.value = null
    } else {
      onClose()
    }
  }
}
