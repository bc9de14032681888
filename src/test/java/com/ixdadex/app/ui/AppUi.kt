package com.ixdadex.app.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.NxApp
import com.ixdadex.app.PlaybackHost
import com.ixdadex.app.StandInServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Test helper, the host's part before MainActivity starts (it connects to the player in onStart):
 * the stand-in server up and the playback service bound; [prep] runs on the app before the launch.
 */
class AppHost(private val prep: (NxApp) -> Unit = {}) : ExternalResource() {
    val app: NxApp get() = ApplicationProvider.getApplicationContext()
    override fun before() { StandInServer.ensureStarted(); PlaybackHost.bind(app); prep(app) }
    override fun after() = PlaybackHost.release()
}

/** Runs the main looper and the Compose clock until [cond] holds (network runs on IO threads). */
fun ComposeTestRule.until(timeoutMs: Long = 60_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out; on screen: " + onAllNodes(isRoot(), true).printToString(Int.MAX_VALUE) }
        shadowOf(Looper.getMainLooper()).idle()
        mainClock.advanceTimeBy(50)
        Thread.sleep(20)
    }
    waitForIdle()
}

fun ComposeTestRule.shows(text: String) =
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Waits until a text (substring) is on screen. */
fun ComposeTestRule.seen(text: String) = until { shows(text) }

/** Waits for the clickable node holding [text], brings it into view and taps it. */
fun ComposeTestRule.tap(text: String) {
    val node = hasText(text, substring = true) and hasClickAction()
    until { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
    // The click action itself: a touch could land on the bottom bar drawn over the screen's end.
    onAllNodes(node)[0].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}
