/*
 * Starts a cache-sync refresh when an emitted pair names the active user and the view model
 * reports logged in.
 */
package com.torbeza.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(private val viewModel: AppViewModel) :
    FlowCollector<Pair<String, Long>?> {
    override suspend fun emit(value: Pair<String, Long>?) {
                            // A null pair never matches the active user, so it is ignored.
                            if (
                                value?.first == viewModel.kala.auth.activeUser &&
                                viewModel.loggedIn.value
                            )
                                viewModel.refresh(silent = true)
    }
}
