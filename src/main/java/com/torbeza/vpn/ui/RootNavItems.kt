/*
 * Renders five bottom navigation items for indices 0 to 4 inside a RowScope such as a
 * NavigationBar. The caller owns the selected index in tab, and each click passes the item's own
 * index to go. Nothing here changes tab. navIcon sizes every icon; text glyphs convert it to sp
 * through the current density. widthDp below 340 shrinks the label text.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.torbeza.vpn.R

/** Contents of the root `NavigationBar`. */
@Composable
fun RowScope.RootNavItems(tab: Int, go: (Int) -> Unit, navIcon: Dp, widthDp: Int) {
    // One shared color set, so all five items highlight the same way. Selection shows Kala.gold,
    // and other items show Kala.textDim.
    val colors = NavigationBarItemDefaults.colors(
        selectedIconColor = Kala.gold,
        selectedTextColor = Kala.gold,
        indicatorColor = Kala.bg,
        unselectedIconColor = Kala.textDim,
        unselectedTextColor = Kala.textDim,
    )
    // An item is selected only when tab equals its fixed index, so an out-of-range tab leaves none
    // selected. This label stays on one line: widthDp 320 gives 10.sp and 360 gives 12.sp.
    NavigationBarItem(
        selected = tab == 0,
        onClick = { go(0) },
        icon = { Text("⌂", fontSize = with(LocalDensity.current) { navIcon.toSp() }) },
        label = { Text(stringResource(R.string.nav_home), maxLines = 1, softWrap = false,
            style = LocalTextStyle.current.copy(fontSize = if (widthDp < 340) 10.sp else 12.sp)) },
        colors = colors,
    )
    // The label size here comes from AdaptiveNavLabel, based on widthDp.
    NavigationBarItem(
        selected = tab == 1,
        onClick = { go(1) },
        icon = { Text("▤", fontSize = with(LocalDensity.current) { navIcon.toSp() }) },
        label = { AdaptiveNavLabel("Configs", widthDp) },
        colors = colors,
    )
    // This vector icon takes navIcon directly as a Dp size and needs no sp conversion.
    NavigationBarItem(
        selected = tab == 2,
        onClick = { go(2) },
        icon = {
            Icon(Icons.Filled.List, contentDescription = "Journal", modifier = Modifier.size(navIcon))
        },
        label = { AdaptiveNavLabel("Journal", widthDp) },
        colors = colors,
    )
    // This label is one sp smaller than the Home and Settings labels at both widths: 9.sp or
    // 11.sp.
    NavigationBarItem(
        selected = tab == 3,
        onClick = { go(3) },
        icon = { Text("䷞", fontSize = with(LocalDensity.current) { navIcon.toSp() }) },
        label = { Text(stringResource(R.string.nav_security), maxLines = 1, softWrap = false,
            style = LocalTextStyle.current.copy(fontSize = if (widthDp < 340) 9.sp else 11.sp)) },
        colors = colors,
    )
    NavigationBarItem(
        selected = tab == 4,
        onClick = { go(4) },
        icon = { Text("⚙", fontSize = with(LocalDensity.current) { navIcon.toSp() }) },
        label = { Text(stringResource(R.string.nav_settings), maxLines = 1, softWrap = false,
            style = LocalTextStyle.current.copy(fontSize = if (widthDp < 340) 10.sp else 12.sp)) },
        colors = colors,
    )
}
