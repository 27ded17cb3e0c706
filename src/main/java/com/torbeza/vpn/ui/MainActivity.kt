/*
 * Shows only a failure screen when app storage could not be opened; the lifecycle callbacks check
 * the same flag and skip the view model in that case. Otherwise it requests notification
 * permission on API 33+, sends the launch intent to the view model's import methods, sets the
 * palette from the stored theme and system night mode, and then composes the app. The view model's
 * admin checks run only between onStart and onStop.
 */
package com.torbeza.vpn.ui

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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

// Hosts the Compose UI.
class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance is kept across configuration changes.
     */
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Local storage couldn't be opened: show a single failure message instead of
        // the app.
        val app = application as KalaApp
        if (app.storageUnavailable) {
            setContent { StorageFailureScreen() }
            return
        }

        if (Build.VERSION.SDK_INT >= 33) {
            // Registration has to happen in onCreate, before the activity is started. The callback
            // discards the result, so a denial changes nothing here.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // This runs only on a fresh start, because after recreation the same launch intent would
        // be imported again.
        if (savedInstanceState == null) handleIncoming(intent)

        // No recorded onboarding completion, but there is already a session or stored
        // imports: mark onboarding done so existing users go straight to the app.
        if (!app.settings.hasOnboardingFlag &&
            (app.auth.hasSession() || app.local.all().isNotEmpty())
        ) app.settings.onboardingDone = true

        // Resolve the palette before the first compose.
        (application as KalaApp).settings.themeMode.let { mode ->
            KalaPalette.mode = mode
            // The night mode is read once from the current configuration, before setContent.
            KalaPalette.systemDark =
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
        }
        setContent { AdaAnonniApp() }
    }

    override fun onStart() {
        super.onStart()
        // This pairs with onStop, so admin checks run only while the activity is visible.
        if (!(application as KalaApp).storageUnavailable) model.resumeAdminChecks()
    }

    override fun onStop() {
        if (!(application as KalaApp).storageUnavailable) model.pauseAdminChecks()
        super.onStop()
    }

    // A new intent delivered to the running activity; ignored when storage is unavailable.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if ((application as KalaApp).storageUnavailable) return
        // Replaces the stored intent so that getIntent returns this newer one.
        setIntent(intent)
        handleIncoming(intent)
    }

    // Imports content from a viewed URI, a shared stream, or shared text.
    private fun handleIncoming(i: Intent?) {
        when (i?.action) {
            Intent.ACTION_VIEW -> i.data?.let { model.importFromUri(this, it) }
            Intent.ACTION_SEND -> {
                val stream: Uri? = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_STREAM)
                val text = i.getStringExtra(Intent.EXTRA_TEXT)
                when {
                    // A shared stream takes precedence when both a stream and text are present.
                    stream != null -> model.importFromUri(this, stream)
                    text != null -> model.beginImport(text)
                }
            }
        }
    }
}

/**
 * App root. While signed out and not in local mode → [LoginScreen].
 * Otherwise → the tabbed shell with the IP-watch banner on top,
 * plus the mandatory update, import and onboarding dialogs.
 */
@Composable
fun Root(model: AppViewModel = viewModel()) {
    val loggedInState = model.loggedIn.collectAsState()
    val loggedIn by loggedInState
    val localMode by model.localMode.collectAsState()
    val adminScopeState = model.adminScope.collectAsState()
    val adminScope = remember { derivedStateOf { adminScopeState.value.orEmpty() } }

    // Returning here skips every later remember call. So the pager and IP-watch state are created
    // only after sign-in or entry to local mode, and they start fresh, on page 0, each time this
    // branch is left again.
    if (!loggedIn && !localMode) {
        LoginScreen(model)
        return
    }

    val ui = rememberIpWatch()
    val pager = rememberPagerState(initialPage = 0, pageCount = RootPageCount)
    val scope = rememberCoroutineScope()
    val page = pager.currentPage
    // Each call launches its own animated scroll in this composition's scope. The nav items and
    // every page receive this callback, so any screen can switch tabs the same way a tap does.
    val go: (Int) -> Unit = { target -> scope.launch { scrollToPage(pager, target) } }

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
                RootNavItems(
                    tab = page,
                    go = go,
                    navIcon = navIcon,
                    widthDp = screenWidthDp,
                )
            }
        },
        containerColor = Kala.bg,
    ) { pad ->
        // Swipe left/right between the five tabs. HorizontalPager handles the
        // gesture; tapping a tab (above) triggers the same animated scroll.
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            beyondViewportPageCount = 4,
            key = { it },
        ) { page ->
            RootPagerContent(model, go, ui, adminScope, loggedInState).Content(this, page)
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
        OnboardingDialog(onClose = {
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
    val loggedInState = model.loggedIn.collectAsState()
    val loggedIn by loggedInState
    val message by model.message.collectAsState()
    val lastError by TunnelVpnService.lastError.collectAsState()
    val mandatoryMessage = "Votre accès VPN est bloqué car votre application est obsolète. Appuyez sur « Mettre à jour » dans le panneau de mise à jour pour retrouver l’accès aux serveurs"
    // Exact string equality against the fixed notice, from either the model or the VPN service. It
    // also requires loggedIn, so local mode without sign-in never shows this dialog.
    val required =
        loggedIn && (message == mandatoryMessage || lastError == mandatoryMessage)
    val identity = activeUser

    // Reset when the active user or the required state changes.
    val dismissedState = remember(identity, required) { mutableStateOf(false) }
    var dismissed by dismissedState
    // Keyed only on identity, unlike dismissed and note. For example, if required goes false and
    // then true again for the same user, the dialog reopens with note cleared while an ongoing
    // check keeps the button disabled.
    val checkingState = remember(identity) { mutableStateOf(false) }
    val checking by checkingState
    val noteState = remember(identity, required) { mutableStateOf<String?>(null) }
    val note by noteState
    val scope = rememberCoroutineScope()
    val updater = Updater
    val downloadState = updater.state.collectAsState()
    val download by downloadState

    if (!required || dismissed) return

    // The body prefers the local note, then the download note, then the fixed notice. The setters
    // are passed as state holders so InstallOrCheckClick can change this composable's state.
    AlertDialog(
        onDismissRequest = { dismissed = true },
        title = { Text("Mise à jour obligatoire") },
        text = { Text(note ?: download.note ?: mandatoryMessage) },
        confirmButton = {
            TextButton(
                onClick = InstallOrCheckClick(updater, context, scope, downloadState, checkingState, noteState, dismissedState),
                enabled = !checking && download.progress == null,
            ) {
                UpdateButtonLabel(checkingState, downloadState)
            }
        },
        dismissButton = {
            TextButton(onClick = DismissUpdateClick(dismissedState)) {
                Text("Plus tard")
            }
        },
    )
}

/** The app as composed by MainActivity: the Kala theme around [Root]. */
@Composable
fun AdaAnonniApp() {
    KalaTheme { Root() }
}

/** Shown alone when the app's secure storage could not be opened; it reads no store. */
@Composable
fun StorageFailureScreen() {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Stockage sécurisé indisponible", fontSize = 20.sp, textAlign = TextAlign.Center)
            Text(
                "L'application ne peut pas ouvrir ses données protégées sur ce téléphone. " +
                    "Redémarrez le téléphone puis rouvrez l'application.",
                modifier = Modifier.padding(top = 12.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}
