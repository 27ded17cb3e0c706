/*
 * Animates a pager to the given page, suspending until the scroll finishes, so it must run in a
 * coroutine.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun scrollToPage(pager: PagerState, page: Int) = pager.animateScrollToPage(page)
