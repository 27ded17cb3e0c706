/*
 * Text-field handler that stores the phone exactly as typed; SubmitPromoAction formats it with
 * burkinaPhone.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

private class PhoneChangeHandler(
  private val customerPhone: MutableState<String>
) : (String) -> Unit {
  override fun invoke(it: String) {
    customerPhone.value = it
  }
}
