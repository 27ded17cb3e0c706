package com.torbeza.vpn.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import com.torbeza.vpn.radio.NativeRadio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The IP watch page, as More's tools page shows it. */
@RunWith(RobolectricTestRunner::class)
class IpWatchTest : AppUiTest() {
    private val options get() = app.getSharedPreferences("ip_watch_options", Context.MODE_PRIVATE)

    private fun openIpWatch() {
        app.auth.localMode = true
        launch()
        nav("Réglages"); tap("Outils"); waitFor("Plages recherchées")
    }

    @Test
    fun rangesEditorRefusesAnInvalidListAndSavesAValidOne() {
        openIpWatch()
        val field = hasSetTextAction() and hasText("Plages à rechercher")
        rule.onNode(field).performTextReplacement("abc")
        waitFor("Plages invalides : abc")
        rule.onNode(field).performTextReplacement("100.")
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodes(hasText("Plages invalides", substring = true)).fetchSemanticsNodes().size)
        assertEquals("100.", app.settings.ipRanges)
    }

    @Test
    fun withoutTheAssistantRoleThePageOffersTheAssistantSettings() {
        openIpWatch()
        waitFor("Assistant Android à autoriser")
        tap("1. Ouvrir les réglages 'Application d'assistance numérique'")
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).nextStartedActivity.action)
        waitFor("Choisissez KalaVPN Pro")
    }

    @Test
    fun autoWatchSwitchAndRestoreRadioKeepTheirState() {
        options.edit().putBoolean("smart_watch_enabled_v218", true).putLong("native_radio_original", 3).commit()
        openIpWatch()
        waitFor("Surveillance autorisée")
        val switches = rule.onAllNodes(isToggleable())
        switches[switches.fetchSemanticsNodes().size - 1].performSemanticsAction(SemanticsActions.OnClick)   // the watch's switch
        rule.waitUntil(5_000) { !options.getBoolean("smart_watch_enabled_v218", true) }
        tap("Restaurer maintenant les réseaux 4G/3G")
        waitFor("Restauration impossible")
        // nothing could be undone here (no carrier rights): the record stays for a later attempt
        assertTrue(NativeRadio.pending(app))
        assertFalse(options.getBoolean("smart_watch_enabled_v218", true))
    }

    /**
     * The app is the assistant; this test plays the system: it shows each session the service
     * asks for, and its Settings activity (the host's) flips AIRPLANE_MODE_ON as the voice command
     * asks, then reports the task finished. The mobile network carries 10.41.0.5; the range 100.
     * never matches, so the search runs all its cycles.
     */
    @Test
    fun withTheAppAsAssistantTheSearchCyclesAirplaneModeAndEndsWithTheAppsMessage() {
        val voice = android.content.ComponentName(app, com.torbeza.vpn.radio.KalaVoiceService::class.java)
        org.robolectric.shadows.ShadowVoiceInteractionService.setActiveService(voice)
        val service = org.robolectric.Robolectric.buildService(com.torbeza.vpn.radio.KalaVoiceService::class.java).create().get()
        service.onReady()
        val settingsApp = android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply {
                packageName = "com.android.settings"; name = "com.android.settings.VoiceAirplane"
                applicationInfo = android.content.pm.ApplicationInfo().apply {
                    packageName = "com.android.settings"; flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM
                }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            android.content.Intent("android.settings.VOICE_CONTROL_AIRPLANE_MODE").addCategory(android.content.Intent.CATEGORY_VOICE), settingsApp)
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val mobile = org.robolectric.shadows.ShadowNetwork.newInstance(7)
        shadowOf(cm).addNetwork(mobile, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(mobile, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        shadowOf(cm).setLinkProperties(mobile, android.net.LinkProperties().apply {
            addLinkAddress(android.net.LinkAddress(java.net.InetAddress.getByName("10.41.0.5"), 24))
        })
        app.settings.ipRanges = "100."
        options.edit().putInt("seconds", 2).commit()
        openIpWatch()
        waitFor("10.41.0.5")
        tap("Lancer une recherche")
        val commands = mutableListOf<Boolean>()
        var sawActive = false
        var shown: android.os.Bundle? = null
        rule.waitUntil(120_000) {
            val bundle = shadowOf(service).lastSessionBundle
            if (bundle != null && bundle !== shown) {
                shown = bundle
                val session = org.robolectric.Robolectric.buildService(com.torbeza.vpn.radio.KalaVoiceSessionService::class.java).create().get().onNewSession(bundle)
                shadowOf(session).create()
                session.onShow(bundle, 0)
                val command = shadowOf(session).lastVoiceActivityIntent!!
                val on = command.getBooleanExtra(Settings.EXTRA_AIRPLANE_MODE_ENABLED, false)
                commands += on
                Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (on) 1 else 0)
                session.onTaskFinished(command, 0)
            }
            sawActive = sawActive || com.torbeza.vpn.service.TunnelVpnService.radioSearchActive.value
            org.robolectric.shadows.ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS)
            sawActive && !com.torbeza.vpn.service.TunnelVpnService.radioSearchActive.value
        }
        waitFor("Aucune IP compatible après toutes les tentatives.")
        assertEquals(List(30) { listOf(true, false) }.flatten(), commands)
        assertEquals(0, Settings.Global.getInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0))
    }
}
