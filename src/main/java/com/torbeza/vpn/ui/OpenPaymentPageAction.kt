/*
 * Click handler that opens the pending order's payment_url through an ACTION_VIEW intent. It does
 * so only when the URL passes safePaymentUrl and the amounts agree.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class OpenPaymentPageAction(
  private val thisColumn: ColumnScope,
  private val pending: MutableState<JSONObject?>,
  private val context: Context,
  private val error: MutableState<String?>
) : () -> Unit {
  override fun invoke() {
    val url = pending.value?.optString("payment_url").orEmpty()
    // Only open the page when the expected total agrees with the billed amount
    if (!safePaymentUrl(url) ||
        pending.value?.optInt("expected_total_xof", pending.value?.optInt("amount_xof") ?: 0) !=
        pending.value?.optInt("amount_xof")
    ) {
      // A response without expected_total_xof falls back to amount_xof and so compares equal;
      // expected 1200 against amount 1000 returns silently.
      return
    }
    // If no activity can handle the intent or the launch throws, the user sees an error message
    // instead of a crash.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
      .onFailure { error.value = "Impossible d'ouvrir la page de paiement." }
  }
}
