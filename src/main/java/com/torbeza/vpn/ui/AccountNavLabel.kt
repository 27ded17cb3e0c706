/*
 * Renders the Compte label through AdaptiveNavLabel, passing widthDp unchanged.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.Composable

@Composable
private fun AccountNavLabel(widthDp: Int) = AdaptiveNavLabel("Compte", widthDp)
