/*
 * Draws the Home icon with content description Accueil for screen readers. Its width and height
 * are both set to navIcon dp.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun HomeNavIcon(navIcon: Float) = Icon(Icons.Filled.Home, "Accueil", Modifier.size(navIcon.dp))
