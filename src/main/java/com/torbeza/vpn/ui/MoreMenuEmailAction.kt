/*
 * Builds a support callback that opens an email draft to the support address with a set subject.
 */
package com.torbeza.vpn.ui

import android.content.Context

internal fun openMailSupport(ctx: Context): () -> Unit = {
    openEmail(ctx, "support@mail.example", "Kala vpn : aide")
}
