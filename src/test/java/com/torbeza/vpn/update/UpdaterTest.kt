package com.torbeza.vpn.update

import androidx.compose.ui.test.hasText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.stubs.ControlServerStandIn
import com.torbeza.vpn.ui.UpdateBanner
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * The rule starts empty because each test launches its own activity, or launches none.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<KalaApp>()

    @Test
    fun checkAgainstTheStandInReadsItsManifestAndReliablyFindsNoUpdate() {
        val server = ControlServerStandIn().start()
        try {
            // The check is run to completion on the test thread.
            val check = runBlocking { Updater.checkDetailed(app) }
            assertTrue(check.reliable)
            assertNull(check.info)      // ProPolicy's release rules are blanked: no release is offered
            // seen logs every path the stub served, so this proves the manifest was actually
            // fetched.
            assertTrue("/apk/latest.json" in server.seen)
        } finally { server.stop() }
    }

    @Test
    fun anUnreachableServerIsUnreliableAndTheNextCheckBacksOff() {
        // The socket is closed as soon as use returns, so nothing listens on this port during the
        // check.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("kala.update.base", "http://127.0.0.1:$closedPort/apk/")
        try {
            val check = runBlocking { Updater.checkDetailed(app) }
            assertFalse(check.reliable)
            assertFalse(check.privateChannel)
            // For attempts 1 to 5 after an unreliable check, the delays must never shrink and must
            // grow overall.
            val delays = (1..5).map { UpdateWatch.nextDelay(check.reliable, check.privateChannel, it) }
            assertEquals(delays.sorted(), delays)
            assertTrue(delays.last() > delays.first())
            // A reliable check with attempt 0 must wait longer than even the fifth backoff step.
            assertTrue(UpdateWatch.nextDelay(true, false, 0) > delays.last())
        } finally { System.clearProperty("kala.update.base") }
    }

    @Test
    fun updateBannerComposesWithNoReleaseAndTakesNoSpace() {
        val server = ControlServerStandIn().start()
        try {
            // a bare host activity for the banner, as compose's test manifest would declare it
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            val scenario = ActivityScenario.launch(ComponentActivity::class.java)
            scenario.onActivity { it.setContent { UpdateBanner() } }
            rule.waitForIdle()
            // Composing the banner starts a manifest fetch by itself. Waiting for that request, up
            // to 5 s, keeps the assertion from passing before any check has run.
            rule.waitUntil(5_000) { "/apk/latest.json" in server.seen }
            assertEquals(0, rule.onAllNodes(hasText("Nouvelle version", substring = true)).fetchSemanticsNodes().size)
        } finally { server.stop() }
    }
}
