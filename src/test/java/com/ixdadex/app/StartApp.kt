package com.ixdadex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import com.ixdadex.app.download.HostEngines
import com.ixdadex.app.ui.AppHost
import com.ixdadex.app.ui.until
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test of the suite (hence its name): the app launched the way a
 * phone would, with Robolectric as its host (AppHost: the stand-in server up, the playback service
 * bound, the engines' native libraries placed, WorkManager started by its provider); NxApp and MainActivity are created and resumed through Robolectric, the main looper runs
 * until the first screen has loaded, then the texts on screen are printed and target/start.png is
 * written. `-Dnx.link=<text>` hands in a shared link as the launch intent (ACTION_SEND).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val host = AppHost {
        HostEngines.install(it)
        // The system starts the manifest's providers with the app; Robolectric doesn't: androidx.startup's
        // provider initialises WorkManager for the downloads.
        Robolectric.setupContentProvider(InitializationProvider::class.java, it.packageName + ".androidx-startup")
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun start() {
        val launch = Intent(Intent.ACTION_MAIN).setClassName(host.app, MainActivity::class.java.name)
        System.getProperty("nx.link")?.takeIf { it.isNotBlank() }?.let {
            launch.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            // Loaded: a second on, and no spinner on screen for a moment (answers come on IO threads).
            val from = System.currentTimeMillis()
            var quiet = 0
            runCatching {
                compose.until(30_000) {
                    quiet = if (nodes().any { it.spins() }) 0 else quiet + 1
                    quiet >= 10 && System.currentTimeMillis() - from > 1_000
                }
            }
            val texts = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
            println("---- on screen ----\n" + texts.joinToString("\n") + "\n-------------------")
            runCatching {
                val png = File("target/start.png")
                scenario.onActivity { a ->
                    val v = a.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("screen: ${png.absolutePath}")
            }.onFailure { println("no picture of the screen here: $it") }
        }
    }

    private fun SemanticsNode.spins() =
        config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate

    private fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
    }
}
