package com.torbeza.vpn.ui

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.service.TunnelVpnService
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The app in its host, driven through MainActivity's screen as a user would. */
abstract class AppUiTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    protected val app = ApplicationProvider.getApplicationContext<KalaApp>()
    protected var scenario: ActivityScenario<MainActivity>? = null
    private var service: ServiceController<TunnelVpnService>? = null

    @Before
    fun setUp() {
        app.applicationInfo.nativeLibraryDir = File("stubs/xray").absolutePath
        // lifecycle keeps its AndroidViewModelFactory, with the first test's application, in a
        // static field; one process has one application, so each test starts it afresh
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        TunnelVpnService.stop(app)
        deliverStartedServices()
        service?.destroy()
        scenario?.close()
    }

    protected fun launch(intent: Intent? = null, onboarded: Boolean = true) {
        app.settings.onboardingDone = onboarded
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
        rule.waitForIdle()
    }

    protected fun onScreen(n: SemanticsNode) =
        n.size.width > 0 && n.positionInRoot.x >= 0f && n.positionInRoot.x < rule.onAllNodes(isRoot()).fetchSemanticsNodes().first().size.width

    /** Waits until a node with this text lies on the screen (pages beside the current one lie off it). */
    protected fun waitFor(text: String, ms: Long = 15_000) = rule.waitUntil(ms) {
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().any(::onScreen)
    }

    /** Clicks, through its own click action, the on-screen node with this text. */
    protected fun tap(text: String, matcher: SemanticsMatcher = hasText(text) and hasClickAction()) {
        val nodes = rule.onAllNodes(matcher)
        rule.waitUntil(10_000) { nodes.fetchSemanticsNodes().any(::onScreen) }
        val i = nodes.fetchSemanticsNodes().indexOfFirst(::onScreen)
        nodes[i].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Robolectric only records started services: hand each recorded intent to the one service. */
    protected fun deliverStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val c = service ?: Robolectric.buildService(TunnelVpnService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, 1)
        }
    }

    /** The view model the screen shows. */
    protected fun model(): AppViewModel {
        var vm: AppViewModel? = null
        scenario!!.onActivity { vm = androidx.lifecycle.ViewModelProvider(it)[AppViewModel::class.java] }
        return vm!!
    }

    protected fun nav(label: String) = tap(label, hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
}
