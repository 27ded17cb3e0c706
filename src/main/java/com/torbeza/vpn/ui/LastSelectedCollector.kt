/*
 * Each emitted selection is stored as the auth object's last-selected value, and when not offline
 * a prefetch is scheduled for the active user.
 */
package com.torbeza.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LastSelectedCollector(private val viewModel: AppViewModel) :
    FlowCollector<String?> {
    override suspend fun emit(value: String?) {
                            viewModel.kala.auth.lastSelected = value
                            if (!viewModel.offline.value) viewModel.schedulePrefetch(
                                viewModel.kala.auth.activeUser,
                            )
    }
}
