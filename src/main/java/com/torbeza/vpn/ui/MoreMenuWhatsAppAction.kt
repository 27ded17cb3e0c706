/*
 * Builds a support callback that opens WhatsApp with a fixed contact and a prefilled greeting.
 */
package com.torbeza.vpn.ui

import android.content.Context

internal fun openWaSupport(ctx: Context): () -> Unit = {
    openWhatsApp(ctx, "15550100000", "Bonjour, j'ai besoin d'aide avec Kala vpn.")
}
