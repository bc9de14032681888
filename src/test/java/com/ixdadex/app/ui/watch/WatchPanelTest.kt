/*
 * Composes WatchPanel and PlayerOptionsSheet directly, with no activity, over a MainViewModel
 * built after PlaybackHost is bound to the application. The first test starts a catalogue video
 * and steps the Compose clock and the main looper together until playback moves. It then turns a
 * subtitle on and off while counting "Forno" nodes. The second test taps through the quality
 * options and reads the chosen value from the player state; PlaybackHost is released after each
 * test.
 */
package com.ixdadex.app.ui.watch

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.NxApp
import com.ixdadex.app.PlaybackHost
import com.ixdadex.app.StandInServer
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.tap
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A catalogue video opened from a list plays in the watch panel: its title shows, the position moves
 * and a chosen subtitle is drawn.
 */
@RunWith(RobolectricTestRunner::class)
class WatchPanelTest {
    @get:Rule val compose = createComposeRule()

    @After fun tearDown() = PlaybackHost.release()

    @Test fun watchPanelShowsTheVideoPlaying() {
        StandInServer.ensureStarted()
        val app = ApplicationProvider.getApplicationContext<NxApp>()
        PlaybackHost.bind(app)
        val vm = MainViewModel()
        val info = runBlocking { app.graph.youtube.watch("aurBoloCen1") }
        val video = info.video
        compose.setContent { WatchPanel(vm, 0.dp, false, false, {}, {}, {}) }
        vm.watch(video)
        // Each step moves the Compose clock and the main looper by 50 ms, then sleeps 5 ms for
        // other threads.
        fun advance() { compose.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        fun until(cond: () -> Boolean) {
            // 60 s, in nanoseconds.
            val end = System.nanoTime() + 60_000_000_000
            while (!cond() && System.nanoTime() < end) advance()
            assertTrue(cond())
        }
        // Waits until the video is playing and at least one second in.
        until { vm.playerState.value.isPlaying && vm.player.position.value >= 1_000 }
        compose.onNodeWithText(video.title).assertIsDisplayed()

        // A chosen subtitle shows its current cue over the video, and goes with "Desligada".
        fun forno() = compose.onAllNodesWithText("Forno").fetchSemanticsNodes().size // a chapter's name too
        // Baseline count before any subtitle, so only the cue's own node is measured.
        val chapters = forno()
        vm.player.setSubtitle(info.subtitles.first { !it.auto })
        // At 52 s the subtitle's cue reads "Forno", adding exactly one node.
        vm.player.seekTo(52_000)
        until { forno() == chapters + 1 }
        // Null is the "Desligada" choice: the cue node goes and the count returns to the baseline.
        vm.player.setSubtitle(null)
        until { forno() == chapters }
    }

    @Test fun automaticQualityUndoesAFixedOne() {
        PlaybackHost.bind(ApplicationProvider.getApplicationContext())
        val vm = MainViewModel()
        compose.setContent { PlayerOptionsSheet(vm) {} }
        compose.tap("Qualidade")
        compose.tap("360p")
        assertEquals(360, vm.playerState.value.quality)
        compose.tap("Automática")
        // "Automática" sets the quality back to 0.
        assertEquals(0, vm.playerState.value.quality)
    }
}
