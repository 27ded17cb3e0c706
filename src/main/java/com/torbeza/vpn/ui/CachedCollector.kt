/*
 * Shows cached content only when an emitted pair names the active user; a null pair or another
 * user's pair is ignored.
 */
package com.torbeza.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

internal class CachedCollector(private val viewModel: AppViewModel) :
    FlowCollector<Pair<String, Long>?> {
    override suspend fun emit(value: Pair<String, Long>?) {
                            if (value?.first == viewModel.kala.auth.activeUser) viewModel.showCached()
    }
}
