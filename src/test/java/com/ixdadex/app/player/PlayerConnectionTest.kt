/*
 * Drives the app's PlayerConnection as Graph builds it. setUp binds the playback service through
 * PlaybackHost, connects, and waits until a controller is published. Each test then calls
 * PlayerConnection and polls its state flow or the controller until the expected change appears.
 * Player callbacks arrive on the main looper while network calls run on other threads, so until
 * keeps advancing the looper between checks. Quality and subtitle choices show up as the "v" and
 * "sub" query parameters of the current item's mediaUri, which the tests read back.
 */
package com.ixdadex.app.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.NxApp
import com.ixdadex.app.PlaybackHost
import com.ixdadex.app.StandInServer
import com.ixdadex.app.data.WatchInfo
import com.ixdadex.app.data.db.DownloadEntity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The watching jobs through PlayerConnection as Graph builds it, on catalogue videos of the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PlayerConnectionTest {
    private val app = ApplicationProvider.getApplicationContext<NxApp>()
    private val g get() = app.graph
    private val p get() = g.player

    @Before fun setUp() {
        StandInServer.ensureStarted()
        PlaybackHost.bind(app)
        p.connect()
        // p.player stays null until the connection completes, and every test reads the controller
        // after this point.
        until { p.player.value != null }
    }

    @After fun tearDown() = PlaybackHost.release()

    private fun until(timeoutMs: Long = 60_000, cond: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!cond()) {
            // The timeout message includes the current player state, which shows how far playback
            // got.
            check(System.nanoTime() < end) { "timed out: ${p.state.value}" }
            // idleFor moves the looper's clock forward 50 ms and runs any delayed tasks that fall
            // due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun info(id: String = "aurBoloCen1"): WatchInfo = runBlocking { g.youtube.watch(id) }

    private fun play(id: String = "aurBoloCen1", startMs: Long = -1L): WatchInfo =
        info(id).also { p.playVideo(it.video.toTrack(), startMs = startMs); until { p.state.value.isPlaying } }

    private val controller get() = checkNotNull(p.player.value)
    /**
     * checkNotNull fails the test when the current item has no request mediaUri.
     */
    private fun mediaUri() = checkNotNull(controller.currentMediaItem?.requestMetadata?.mediaUri)

    @Test fun playsAVideoWithItsTitleAndRecordsHistory() {
        val info = play()
        assertEquals(info.video.title, p.state.value.current?.title)
        assertEquals(listOf("aurBoloCen1"), p.state.value.queue.map { it.id })
        // The history entry is written asynchronously, so it is polled rather than asserted once.
        until { runBlocking { g.library.history().first() }.any { it.id == "aurBoloCen1" } }
    }

    @Test fun pausesResumesAndSeeksTenSeconds() {
        play()
        p.pause()
        until { !p.state.value.isPlaying }
        p.toggle()
        until { p.state.value.isPlaying }
        val at = controller.currentPosition
        p.seekBy(10_000)
        // seekBy is relative to the current position, so the result is at least 10 s past the
        // position read just before.
        assertTrue(controller.currentPosition >= at + 10_000)
        p.seekBy(-10_000)
        assertTrue(controller.currentPosition < at + 10_000)
    }

    @Test fun resumesFromTheSavedPositionUnlessWatchedToTheEnd() {
        runBlocking { g.library.saveProgress("aurBoloCen1", 40_000, 95_000) }
        play()
        // With 40 s of 95 s saved, playback resumes there; the range allows up to 5 s already
        // played by the time isPlaying holds.
        assertTrue(controller.currentPosition in 40_000L..45_000L)
        runBlocking { g.library.saveProgress("aurBoloCen1", 90_000, 95_000) }
        // At 90 of 95 s the video counts as watched to the end, so playback starts again near 0.
        play()
        until { controller.currentPosition < 5_000 }
    }

    @Test fun speedStartsAtTheDefaultAndFollowsTheChoice() {
        g.prefs.defaultSpeed = 1.5f
        play()
        until { p.state.value.speed == 1.5f }
        p.setSpeed(2f)
        until { p.state.value.speed == 2f }
    }

    @Test fun qualityFollowsTheNetworkThenTheChoice() {
        g.prefs.qualityWifi = 720
        g.prefs.qualityData = 360
        // The network is set before play, so the stream is opened at qualityData, 360.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        play()
        assertEquals("360", mediaUri().getQueryParameter("v"))
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // Once the network is Wi-Fi, defaultQuality returns qualityWifi, while the current item
        // keeps 360 until setQuality.
        assertEquals(720, p.defaultQuality())
        p.setQuality(720)
        // Changing quality replaces the media item, so the check waits for both the new uri and
        // playback resuming.
        until { mediaUri().getQueryParameter("v") == "720" && p.state.value.isPlaying }
        assertEquals(720, p.state.value.quality)
    }

    private fun network(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        // Only the active network's capabilities are replaced, each time with a single transport
        // type.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test fun subtitlesTurnOnAndOff() {
        val sub = play().subtitles.first()
        p.setSubtitle(sub)
        // The subtitle's url goes into the "sub" parameter, and the state shows its label. Passing
        // null removes the parameter.
        until { mediaUri().getQueryParameter("sub") == sub.url }
        assertEquals(sub.label, p.state.value.subtitle)
        p.setSubtitle(null)
        until { mediaUri().getQueryParameter("sub") == null }
        assertNull(p.state.value.subtitle)
    }

    @Test fun repeatOneStartsTheVideoAgain() {
        play()
        p.setRepeatOne(true)
        until { p.state.value.repeatOne }
        p.seekTo(p.state.value.durationMs - 500)
        // Seeking to 0.5 s before the end with repeat-one on restarts the same video, so the
        // position wraps into the first 5 s.
        until { controller.currentPosition in 1L..5_000L }
        assertEquals("aurBoloCen1", p.state.value.current?.id)
        p.toggleRepeatOne()
        until { !p.state.value.repeatOne }
    }

    @Test fun sleepTimerPausesWhenItFires() {
        play()
        p.sleepIn(1)
        assertTrue(p.state.value.sleepAt > 0)
        // Advancing the main looper 61 s passes the timer set by sleepIn(1). When the timer fires,
        // playback pauses and sleepAt returns to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        until { !p.state.value.isPlaying }
        assertEquals(0L, p.state.value.sleepAt)
        // "No fim deste vídeo" with "Repetir" on: pauses where the video would start again.
        p.toggle()
        p.setRepeatOne(true)
        until { p.state.value.isPlaying && p.state.value.repeatOne }
        // -1 arms the end-of-video stop. Seeking near the end makes it fire and clear sleepAt, and
        // a second later the player is paused on the same video instead of restarting it.
        p.sleepIn(-1)
        p.seekTo(p.state.value.durationMs - 500)
        until { p.state.value.sleepAt == 0L }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(p.state.value.isPlaying)
        assertEquals("aurBoloCen1", p.state.value.current?.id)
    }

    @Test fun queuePlaysNextAddsAndPlaysInOrder() {
        // The list starts playing at index 0.
        p.playList(listOf("aurBoloCen1", "aurPaoQuei2").map { info(it).video.toTrack() }, 0)
        until { p.state.value.isPlaying }
        p.addToQueue(info("aurMousse06").video.toTrack())
        p.playNext(info("aurLasanha3").video.toTrack())
        until { p.state.value.queue.size == 4 }
        // playNext puts its track right after the current one, and addToQueue appends at the end.
        assertEquals(listOf("aurBoloCen1", "aurLasanha3", "aurPaoQuei2", "aurMousse06"), p.state.value.queue.map { it.id })
        p.seekTo(p.state.value.durationMs - 500)
        // At the end of the current video, playback moves on to the track that playNext inserted.
        until { p.state.value.current?.id == "aurLasanha3" }
    }

    @Test fun skipsASponsorSegmentWhenPlaybackEntersIt() {
        play()
        // Segments load asynchronously after playback starts, so the test waits before picking the
        // sponsor one.
        until { p.segments.value.isNotEmpty() }
        val seg = p.segments.value.first { it.category == "sponsor" }
        val events = mutableListOf<SkipEvent>()
        // The collector starts on appScope before the seek, so the skip event can't be emitted
        // before anyone listens.
        val job = g.appScope.launch { p.skips.collect { events += it } }
        p.seekTo(seg.startMs)
        until { events.isNotEmpty() }
        job.cancel()
        assertEquals(seg, events.first().segment)
        // The skip moves the position to at least the segment's end.
        assertTrue(controller.currentPosition >= seg.endMs)
    }

    @Test fun autoplaysTheNextRelatedVideoAtTheEnd() {
        val info = play()
        p.seekTo(p.state.value.durationMs - 500)
        // The first related video that isn't live is the one autoplayed; live entries are passed
        // over.
        until { p.state.value.current?.id == info.related.first { !it.isLive }.id }
    }

    @Test fun playsTheDownloadedCopyInsteadOfTheStream() {
        val track = info().video.toTrack()
        // The file holds 1024 zero bytes; only its uri scheme is checked.
        val file = File(app.filesDir, "bolo.m4a").apply { writeBytes(ByteArray(1024)) }
        runBlocking {
            g.db.downloads().insert(DownloadEntity(track = track, isVideo = false, options = "{}", label = "M4A",
                status = "done", fileUri = file.toURI().toString(), createdAt = 1L))
        }
        // localUris is filled asynchronously from done rows, so the test waits for the track's
        // entry before playing.
        until { g.downloads.localUris.value.containsKey(track.id) }
        p.playVideo(track)
        until { p.state.value.current?.localUri != null }
        // A "file" scheme shows the item was built from the downloaded copy rather than from a
        // stream.
        assertEquals("file", mediaUri().scheme)
    }

    @Test fun equalizerIsAttachedToThePlayersSession() {
        play()
        assertTrue(g.effects.available.value)
    }

    @Test fun audioOnlyKeepsTheAudioGoing() {
        play()
        p.setVideoEnabled(false)
        // Turning video off adds TRACK_TYPE_VIDEO to the disabled track types, and a second later
        // the audio is still playing.
        until { C.TRACK_TYPE_VIDEO in controller.trackSelectionParameters.disabledTrackTypes }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(p.state.value.isPlaying)
    }
}
