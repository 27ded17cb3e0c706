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
import com.torbeza.vpn.KalaApp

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
        ) app.settings.setOnboardingDone(true)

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
