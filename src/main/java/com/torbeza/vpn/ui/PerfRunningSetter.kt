package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Lance le test de performance « via le VPN » dans [scope]. */
internal fun perfLaunchVpn(scope: CoroutineScope, running: MutableState<String?>, results: MutableState<List<String>>): () -> Unit = PerfTestLaunchAction(scope, running, results)
