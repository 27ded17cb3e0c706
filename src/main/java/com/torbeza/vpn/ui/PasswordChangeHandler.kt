/*
 * Text-field handler that stores the password, keeping at most its first 72 characters.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState

private class PasswordChangeHandler(
  private val password: MutableState<String>
) : (String) -> Unit {
  override fun invoke(it: String) {
    password.value = it.take(72)
  }
}
