/*
 * Root's IP watch: the page that More shows among its tools, and the banner above every tab.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberIpWatch(): IpWatchUi = remember { IpWatchUi(page = {}, banner = {}) }
