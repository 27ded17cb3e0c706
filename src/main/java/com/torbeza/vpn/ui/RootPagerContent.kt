/*
 * Renders one root pager page by index, in a column capped at 760 dp and centred on wide screens.
 * Navigation goes through go, which takes a target page index. The adminScope and loggedIn states
 * are read during composition, so those pages recompose when either changes.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Pages of the root pager: 0 home, 1 configs, 2 journal, 3 account, anything else more.
@OptIn(ExperimentalFoundationApi::class)
internal class RootPagerContent(
  private val model: AppViewModel,
  private val go: (Int) -> Unit,
  private val ui: IpWatchUi,
  private val adminScope: State<String>,
  private val loggedIn: State<Boolean>,
) {
  @Composable
  fun Content(scope: PagerScope, page: Int) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
      Box(
        modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(),
        contentAlignment = Alignment.TopStart,
      ) {
        // Indices above 3 fall through to MoreScreen, so page 4 shows it.
        when (page) {
          0 -> HomeScreen(vm = model, onOpenMore = GoTab4(go), onOpenConfigs = GoTab1(go))
          1 -> ConfigsScreen(model = model, onBack = GoTab0(go))
          // The full journal needs both the exact "admin" scope and the model's permission; either
          // failing gives the restricted view.
          2 -> JournalScreen(admin = adminScope.value == "admin" && model.adminJournalAllowed())
          // Chooses between account and sign-in content each time loggedIn changes.
          3 -> if (loggedIn.value) AccountScreen(model) else NoAccountScreen(model)
          else -> MoreScreen(ui.page)
        }
      }
    }
  }
}
