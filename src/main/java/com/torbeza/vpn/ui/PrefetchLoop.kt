/*
 * Downloads configs in list order for one account, skipping ids already cached and capping how
 * many new downloads run. API error codes decide whether one profile's cache or the whole
 * account's cache is dropped.
 */
package com.torbeza.vpn.ui

import com.torbeza.vpn.net.ApiException
import com.torbeza.vpn.net.ManagedConfigCache

import java.util.concurrent.CancellationException

internal class PrefetchLoop(
        private val ids: List<String>,
        private val viewModel: AppViewModel,
        private val owner: String,
    ) {
    suspend operator fun invoke() {
        // Only real requests are counted, so cached hits don't use up the limit: with the first
        // two ids cached, ids three to six are still fetched.
        var fetched = 0
        for (id in ids) {
            // Stop on account switch, when offline, or after four downloads.
            if (viewModel.kala.auth.activeUser != owner ||
                viewModel.offline.value ||
                fetched >= 4
            ) return
                try {
                    // Already cached for this account: skip it.
                    if (viewModel.cachedDownload(id, owner) != null) continue
                    // The count rises before the request, so a failed download still uses one of
                    // the four slots.
                    fetched++
                    viewModel.requestConfig(id, true, owner)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiException) {
                    // An account stop-code drops the whole account cache and ends
                    // the prefetch; a profile stop-code only drops that profile's
                    // cache and moves on to the next one.
                    if (e.code in ManagedConfigCache.accountStops) {
                        viewModel.invalidateCache(owner, null, e.code)
                        return
                    } else if (e.code in ManagedConfigCache.profileStops) {
                        viewModel.invalidateCache(owner, id, e.code)
                    } else {
                        // Any other API code ends the loop without dropping any cache.
                        break
                    }
                } catch (e: Exception) {
                    // Any other failure quietly ends the prefetch.
                    break
                }
        }
    }
}
