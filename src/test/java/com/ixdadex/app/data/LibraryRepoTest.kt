/*
 * Runs LibraryRepo on a fresh AppDatabase for each test instance, and closes the database after
 * each test. One test toggles favorites, records plays, subscribes and unsubscribes, and blocks
 * and unblocks a word, checking the repo's flows after each step. The other checks how saved
 * progress becomes watched fractions.
 */
package com.ixdadex.app.data

import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.data.db.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryRepoTest {
    private val db = AppDatabase.build(ApplicationProvider.getApplicationContext())
    private val repo = LibraryRepo(db)
    private val track = Track("v1", "https://www.youtube.com/watch?v=v1", "Vídeo", "Canal", 600, null, "content://local/1")

    @After fun close() = db.close()

    @Test fun watchLaterHistorySubscriptionsAndBlocksAddListRemove() = runBlocking {
        // isFavorite = false means the track isn't a favorite yet, so this call adds it; the
        // second call, with true, removes it.
        repo.toggleFavorite(track, isFavorite = false)
        // Stored without the local copy, keeping the watch url.
        assertEquals(listOf(track.copy(localUri = null)), repo.favorites.first())
        repo.toggleFavorite(track, isFavorite = true)
        assertEquals(emptySet<String>(), repo.favoriteIds.first())

        // Two plays of the same id keep one history row, and its playCount rises to 2.
        repo.recordPlay(track); repo.recordPlay(track)
        assertEquals(listOf("v1"), repo.history().first().map { it.id })
        assertEquals(2, db.library().historyItem("v1")!!.playCount)

        repo.subscribe(ChannelRef("https://www.youtube.com/channel/c1", "Canal", null, -1))
        assertEquals(setOf("https://www.youtube.com/channel/c1"), repo.subscribedUrls.first())
        repo.unsubscribe("https://www.youtube.com/channel/c1")
        assertTrue(repo.subscriptions.first().isEmpty())

        // The word is trimmed for the label and also lowercased for the key, giving key w:gatos
        // and label Gatos. Unblocking goes by that key.
        repo.blockWord(" Gatos ")
        assertEquals("w:gatos" to "Gatos", repo.blocked.first().single().let { it.key to it.label })
        repo.unblock("w:gatos")
        assertTrue(repo.blocked.first().isEmpty())
    }

    @Test fun progressNearTheEndCountsAsWatched() = runBlocking {
        // 590000 of 600000 is about 0.983 and is reported as 1 (watched), while 60000 of 600000 is
        // 0.1. The entry with duration 0 is absent from the map.
        repo.saveProgress("v1", 590_000, 600_000)
        repo.saveProgress("v2", 60_000, 600_000)
        repo.saveProgress("v3", 1, 0)
        assertEquals(mapOf("v1" to 1f, "v2" to 0.1f), repo.progress.first())
    }
}
