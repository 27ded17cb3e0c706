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
}
