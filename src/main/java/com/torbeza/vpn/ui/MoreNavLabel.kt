/*
 * Renders the Plus label through AdaptiveNavLabel, passing widthDp unchanged.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.Composable

@Composable
private fun MoreNavLabel(widthDp: Int) = AdaptiveNavLabel("Plus", widthDp)
