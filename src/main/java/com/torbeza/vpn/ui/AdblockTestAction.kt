/*
 * Starts an ad-blocker test. The busy flag is raised and the old result cleared synchronously,
 * then AdblockCheck.run executes inside the given coroutine scope.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.MutableState
import com.torbeza.vpn.tools.AdblockCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bouton Tester le bloqueur : lance le test dans la portée donnée. */
internal class AdblockTestAction(
    private val scope: CoroutineScope,
    private val adblockBusy: MutableState<Boolean>,
    private val adblockResult: MutableState<List<AdblockCheck.Row>?>,
) : () -> Unit {
    override fun invoke() {
        adblockBusy.value = true
        adblockResult.value = null
        scope.launch {
            // The result is written before busy is cleared, so the results are already in place
            // when the label switches back.
            adblockResult.value = AdblockCheck.run()
            adblockBusy.value = false
        }
    }
}
