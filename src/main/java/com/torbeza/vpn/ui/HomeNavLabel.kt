/*
 * Renders the Accueil label through AdaptiveNavLabel, passing widthDp unchanged.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.Composable

@Composable
private fun HomeNavLabel(widthDp: Int) = AdaptiveNavLabel("Accueil", widthDp)
