package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Lance le test de performance « sans VPN » dans [scope]. */
internal fun perfLaunchBase(scope: CoroutineScope, running: MutableState<String?>, results: MutableState<List<String>>): () -> Unit = PerfTestWithoutVpnLaunchAction(scope, running, results)
