/*
 * The start: runs the app in its host, Robolectric, as a phone would. KalaApp starts with the
 * AndroidKeyStore stand-in (registered by the Robolectric plugin in src/test/resources), the
 * control-server stand-in listens on this machine, the Xray stand-in sits where nativeLibraryDir points, MainActivity is launched, the texts on its screen
 * are printed and a PNG of it is written to target/start.png. Not a test: surefire leaves it out
 * unless named, as the README's start command does (mvn -B test -Dtest=StartApp).
 */
package com.torbeza.vpn.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.torbeza.vpn.KalaApp
import com.torbeza.vpn.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowVpnBuilder::class, ShadowUidTraffic::class])
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<KalaApp>()
        app.applicationInfo.nativeLibraryDir = File("stubs/xray").absolutePath
        val server = ControlServerStandIn().start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val root = findCompose(activity.window.decorView) as? ViewRootForTest
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        root?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        println("=== Kala VPN: screen texts ===")
        texts.forEach { println(it) }
        val view = activity.window.decorView.rootView
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/start.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screen written to ${out.absolutePath} ===")
        server.stop()
    }

    private fun findCompose(v: View): View? {
        if (v.javaClass.name.contains("AndroidComposeView")) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findCompose(v.getChildAt(i))?.let { return it }
        return null
    }
}
