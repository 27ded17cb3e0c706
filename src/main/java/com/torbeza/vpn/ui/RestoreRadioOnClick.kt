/*
 * Click handler that restores the radio preference in a coroutine. It raises the restoring flag,
 * calls NativeRadio.restore, refreshes the pending state and posts a French notice that depends on
 * the result.
 */
package com.torbeza.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torbeza.vpn.radio.NativeRadio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreRadioOnClick(
    private val scope: CoroutineScope,
    private val restoring: MutableState<Boolean>,
    private val nativeRadio: NativeRadio,
    private val ctx: Context,
    private val radioPending: MutableState<Boolean>,
    private val notice: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Set before launch so the UI shows the busy state at once, before the coroutine runs.
        restoring.value = true
        scope.launch {
            try {
                val restored = nativeRadio.restore(ctx)
                // Re-read after every attempt, so the pending state is updated whether or not
                // restore succeeded.
                radioPending.value = nativeRadio.pending(ctx)
                notice.value = if (restored) "Préférence radio initiale restaurée." else "Restauration impossible. Vérifiez la SIM et les réglages réseau."
            } finally {
                // Clear the busy flag whether the restore succeeded or failed
                restoring.value = false
            }
        }
    }
}
