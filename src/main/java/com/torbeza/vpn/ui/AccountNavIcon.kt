/*
 * Draws the Person icon with content description Compte for screen readers. Its width and height
 * are both set to navIcon dp.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun AccountNavIcon(navIcon: Float) = Icon(Icons.Filled.Person, "Compte", Modifier.size(navIcon.dp))
