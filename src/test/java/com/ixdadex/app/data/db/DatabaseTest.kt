/*
 * Exercises AppDatabase's downloads and library DAOs on a database built for each test instance
 * and closed after each test. Every Flow query is sampled once with first(). The download test
 * moves one row through queued, running, done and failed, checking which queries include it at
 * each step. The library test reads each write back through its own query.
 */
package com.ixdadex.app.data.db

import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.data.Track
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * JUnit makes a new instance per test method, so each test starts with its own database.
     */
    private val db = AppDatabase.build(ApplicationProvider.getApplicationContext())
    private val track = Track("abc123", "", "Um vídeo", "Canal", 61, "https://i.ytimg.com/vi/abc123/hqdefault.jpg")

    @After fun close() = db.close()

    private fun download(status: String, isVideo: Boolean = false) =
        DownloadEntity(track = track, isVideo = isVideo, options = "{}", label = "MP3", status = status, createdAt = 1)

    @Test fun downloadStatusQueries() = runBlocking {
        val dao = db.downloads()
        val id = dao.insert(download("queued"))
        assertEquals(listOf(id), dao.queued().map { it.id })
        dao.setStatus(id, "running")
        // requeueStuck puts the row left in "running" back to "queued", which is the state a
        // download interrupted mid-run must return to.
        dao.requeueStuck()
        assertEquals("queued", dao.get(id)!!.status)
        // After markDone, the row shows up in downloadedIds by track id, in doneAudio because
        // isVideo is false, and in doneByTrack with the Track stored whole.
        dao.markDone(id, "content://x", "Um vídeo.mp3", 10, 5, "Um vídeo", null)
        assertEquals(listOf("abc123"), dao.downloadedIds().first())
        assertEquals(listOf(id), dao.doneAudio().first().map { it.id })
        assertEquals(track, dao.doneByTrack("abc123").single().track)
        // Marking the row failed with finishedAt 9 takes it out of downloadedIds, so that query
        // lists done rows only.
        dao.setStatus(id, "failed", "sem rede", 9)
        assertEquals(9L, dao.get(id)!!.finishedAt)
        assertEquals(emptyList<String>(), dao.downloadedIds().first())
    }

    @Test fun libraryWritesReadBack() = runBlocking {
        val dao = db.library()
        dao.addFavorite(FavoriteEntity(track.id, track, 1))
        dao.putHistory(HistoryEntity(track.id, track, 2, 1))
        dao.putProgress(ProgressEntity(track.id, 5000, 61000, 3))
        dao.subscribe(SubscriptionEntity("https://www.youtube.com/channel/c1", "Canal", null, 4))
        assertEquals(listOf(track), dao.favorites().first().map { it.track })
        assertEquals(1, dao.history(10).first().size)
        assertEquals(5000L, dao.progressOf(track.id)!!.positionMs)
        assertEquals("Canal", dao.subscriptions().first().single().name)
        val p = dao.createPlaylist(PlaylistEntity(name = "Minha", createdAt = 1))
        dao.addToPlaylist(PlaylistTrackEntity(p, track.id, track, 1))
        // The playlist's cover is taken from the thumb of the track added to it.
        assertEquals(track.thumb, dao.playlists().first().single().cover)
        // An id that no playlist has, p + 1, gives null rather than a default position.
        assertNull(dao.lastPosition(p + 1))
    }
}
