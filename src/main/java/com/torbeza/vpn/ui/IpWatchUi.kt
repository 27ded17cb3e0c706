package com.torbeza.vpn.ui

import androidx.compose.runtime.Composable

/**
 * IP Watch découpé en deux surfaces Compose : [page] et [banner].
 */
internal class IpWatchUi(
    val page: @Composable () -> Unit,
    val banner: @Composable () -> Unit,
)
