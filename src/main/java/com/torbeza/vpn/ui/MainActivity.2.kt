/*
 * Decides which part of the app to show from the login state. When the user is neither signed in
 * nor in local mode, only the login screen appears. Otherwise a four-page horizontal pager is
 * shown, moved both by swipes and by nav-bar taps through one shared scroll callback. When the
 * pager comes to rest on the last tab while signed in, the model refreshes stale data. The update,
 * import and onboarding dialogs are drawn after the scaffold, so they sit above whichever tab is
 * visible.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.service.TunnelVpnService
import com.torbeza.vpn.update.Updater
import kotlinx.coroutines.launch

/**
 * App root. While signed out and not in local mode → [LoginScreen].
 * Otherwise → the tabbed shell with the IP-watch banner on top,
 * plus the mandatory update, import and onboarding dialogs.
 */
@Composable
fun Root(model: AppViewModel = viewModel()) {
    val loggedIn by model.loggedIn.collectAsState()
    val localMode by model.localMode.collectAsState()
    val adminScope by model.adminScope.collectAsState()

    // Returning here skips every later remember call. So the pager and IP-watch state are created
    // only after sign-in or entry to local mode, and they start fresh, on page 0, each time this
    // branch is left again.
    if (!loggedIn && !localMode) {
        LoginScreen(model)
        return
    }

    val ui = rememberIpWatch()
    val pager = rememberPagerState(initialPage = 0, pageCount = { 4 })
    val scope = rememberCoroutineScope()
    val page = pager.currentPage
    // Each call launches its own animated scroll in this composition's scope. The nav items and
    // every page receive this callback, so any screen can switch tabs the same way a tap does.
    val go: (Int) -> Unit = { target -> scope.launch { pager.animateScrollToPage(target) } }

    // Keyed on settledPage rather than currentPage, so the refresh runs only once a swipe stops on
    // page 3, not while passing it. Keying on loggedIn too reruns the check if sign-in happens
    // while that page is already showing.
    LaunchedEffect(pager.settledPage, loggedIn) {
        if (pager.settledPage == 3 && loggedIn) {
            model.refreshIfStale()
        }
    }

    // One width value feeds both the icon size here and the label text size in AdaptiveNavLabel,
    // so they scale together.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val navIcon = KalaLayout.navIconDp(screenWidthDp).dp

    Scaffold(
        topBar = { ui.banner() },
        bottomBar = {
            NavigationBar(containerColor = Kala.card, tonalElevation = 0.dp) {
                rootNavItems(
                    page = page,
                    go = go,
                    navIcon = navIcon,
                    screenWidthDp = screenWidthDp,
                )
            }
        },
        containerColor = Kala.bg,
    ) { pad ->
        // Swipe left/right between the four tabs. HorizontalPager handles the
        // gesture; tapping a tab (above) triggers the same animated scroll.
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            beyondBoundsPageCount = 4,
            key = { it },
        ) { page ->
            rootPage(
                page = page,
                model = model,
                go = go,
                ui = ui,
                adminScope = adminScope,
                loggedIn = loggedIn,
            )
        }
    }

    // Shown whenever the app is reported obsolete, regardless of which tab is visible.
    MandatoryUpdateDialog(model)

    ImportDialog(model)

    // First-run explainer, shown once. Gated by a persisted flag
    // (see Settings.onboardingDone).
    val app = LocalContext.current.applicationContext as KalaApp
    // The flag is read only on first composition. After onDone, the local state hides the dialog
    // for this session and the persisted flag hides it on later launches.
    var onboarding by remember { mutableStateOf(!app.settings.onboardingDone) }
    if (onboarding) {
        OnboardingDialog(onDone = {
            app.settings.onboardingDone = true
            onboarding = false
        })
    }
}

/**
 * Nav-bar label whose text size follows the screen width.
 */
@Composable
fun AdaptiveNavLabel(label: String, widthDp: Int) {
    // The line height stays fixed at 14 sp. Longer labels wrap to a second line and are then cut
    // with an ellipsis instead of widening the item.
    val sp = KalaLayout.navTextSp(widthDp)
    Text(
        text = label,
        fontSize = sp.sp,
        textAlign = TextAlign.Center,
        lineHeight = 14.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}

/**
 * Blocking notice for obsolete apps, with an update button and a dismiss control.
 */
@Composable
private fun MandatoryUpdateDialog(model: AppViewModel) {
    val context = LocalContext.current
    val activeUser by model.activeUser.collectAsState()
    val loggedIn by model.loggedIn.collectAsState()
    val message by model.message.collectAsState()
    val lastError by TunnelVpnService.lastError.collectAsState()
    val mandatoryMessage = "Votre accès VPN est bloqué car votre application est obsolète. Appuyez sur « Mettre à jour » dans le panneau de mise à jour pour retrouver l’accès aux serveurs"
    // Exact string equality against the fixed notice, from either the model or the VPN service. It
    // also requires loggedIn, so local mode without sign-in never shows this dialog.
    val required =
        loggedIn && (message == mandatoryMessage || lastError == mandatoryMessage)
    val identity = activeUser

    // Reset when the active user or the required state changes.
    var dismissed by remember(identity, required) { mutableStateOf(false) }
    // Keyed only on identity, unlike dismissed and note. For example, if required goes false and
    // then true again for the same user, the dialog reopens with note cleared while an ongoing
    // check keeps the button disabled.
    var checking by remember(identity) { mutableStateOf(false) }
    var note by remember(identity, required) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val updater = Updater
    val download by updater.state.collectAsState()

    if (!required || dismissed) return

    // The body prefers the local note, then the download note, then the fixed notice. The setters
    // are passed as lambdas so mandatoryUpdateClick can change this composable's state.
    AlertDialog(
        onDismissRequest = { dismissed = true },
        title = { mandatoryUpdateTitle() },
        text = { Text(note ?: download.note ?: mandatoryMessage) },
        confirmButton = {
            TextButton(
                onClick = {
                    mandatoryUpdateClick(
                        updater, context, scope, download, checking,
                        { checking = it },
                        { note = it },
                        { dismissed = it },
                    )
                },
                enabled = !checking && download.progress == null,
            ) {
                mandatoryUpdateButtonLabel(checking, download)
            }
        },
        dismissButton = {
            TextButton(onClick = { dismissed = true }) {
                mandatoryUpdateDismissLabel()
            }
        },
    )
}
