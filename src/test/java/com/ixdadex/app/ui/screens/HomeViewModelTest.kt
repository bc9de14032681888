/*
 * Checks what HomeViewModel's "Pra você" tab holds, building a fresh view model per case and
 * pumping the main looper until the tab's feed stops loading. With an empty library, the tab has
 * as many videos as the trending kiosk. After one recorded play, it holds only that video's
 * related items and never the video itself.
 */
package com.ixdadex.app.ui.screens

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.NxApp
import com.ixdadex.app.StandInServer
import com.ixdadex.app.data.HomeTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val graph = ApplicationProvider.getApplicationContext<NxApp>().graph

    /**
     * Selects the tab, then idles the main looper for up to 20 s until the feed exists and is no
     * longer loading. A missing entry counts as loading, and getValue throws if the entry never
     * appears.
     */
    private fun HomeViewModel.loaded(t: HomeTab): FeedState {
        select(t)
        val deadline = System.currentTimeMillis() + 20_000
        while (feeds.value[t]?.loading != false && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        return feeds.value.getValue(t)
    }

    @Test fun forYouMixesWhatTheLibraryHolds() {
        StandInServer.ensureStarted()
        // Nothing watched, nothing subscribed: trending fills the tab.
        val trending = runBlocking { graph.youtube.kiosk("Trending").items.size }
        assertEquals(trending, HomeViewModel().loaded(HomeTab.PRA_VOCE).videos.size)

        val seed = runBlocking { graph.youtube.watch("aurBoloCen1") }
        // One play in the history is the seed the mix is built from.
        runBlocking { graph.library.recordPlay(seed.video.toTrack()) }
        val mix = HomeViewModel().loaded(HomeTab.PRA_VOCE).videos.map { it.id }
        assertTrue(mix.isNotEmpty() && seed.related.map { it.id }.containsAll(mix))
        assertFalse("aurBoloCen1" in mix)
    }
}
