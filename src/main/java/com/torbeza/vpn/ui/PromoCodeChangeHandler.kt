/*
 * Text-field handler that normalises the promo code on every keystroke and clears any stale error.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

private class PromoCodeChangeHandler(
  private val promoCode: MutableState<String>,
  private val error: MutableState<String?>
) : (String) -> Unit {
  override fun invoke(it: String) {
    // Keep only upper-case letters, digits, '-' and '_'
    promoCode.value =
      it.uppercase().filter { c -> c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_' }.take(40)
    // For example, typing "ab c!" stores "ABC", and the error shown for the previous code is
    // dropped.
    error.value = null
  }
}
