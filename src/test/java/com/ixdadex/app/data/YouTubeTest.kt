/*
 * Exercises YouTube's search, watch, details, channel, playlist and kiosk calls against
 * StandInServer. Each paged call is checked twice: once for its first page, then for the follow-up
 * page built from the token or state the first page returned. A page with a null next token is the
 * last one. Each test gets a new YouTube with a 15 s connect timeout and a 30 s read timeout.
 */
package com.ixdadex.app.data

import com.ixdadex.app.StandInServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

/** The site's jobs through the app's YouTube (as Graph builds it) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class YouTubeTest {
    private lateinit var yt: YouTube

    @Before fun setUp() {
        StandInServer.ensureStarted()
        // The server is started before the client is built, so the first request of every test
        // finds it answering.
        yt = YouTube(OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build())
    }

    /**
     * Every item is cast to FeedItem.V, so this only suits pages made of videos alone; any other
     * item kind throws ClassCastException.
     */
    private fun FeedPage.titles() = items.map { (it as FeedItem.V).video.title }

    @Test fun searchFindsVideosAndNextPage() = runBlocking {
        val first = yt.search("receita", SearchKind.VIDEOS)
        assertTrue(first.titles().containsAll(listOf("Bolo de cenoura fácil com cobertura de chocolate", "Pão de queijo mineiro: receita fácil")))
        // checkNotNull fails the test if the first page had no next token. The second page holds
        // the one remaining match and carries no further token.
        val second = yt.search("receita", SearchKind.VIDEOS, checkNotNull(first.next))
        assertEquals(listOf("Mousse de maracujá com 3 ingredientes"), second.titles())
        assertNull(second.next)
    }

    @Test fun searchWithoutMatchIsEmpty() = runBlocking {
        // SearchKind.TUDO with no matching result still returns a page: no items and a null next.
        val page = yt.search("plutônio xyzzy", SearchKind.TUDO)
        assertTrue(page.items.isEmpty())
        assertNull(page.next)
    }

    @Test fun watchInfoOfOneVideo() = runBlocking {
        val info = yt.watch("aurBoloCen1")
        assertEquals("Bolo de cenoura fácil com cobertura de chocolate", info.video.title)
        assertEquals("Cozinha da Aurora", info.video.channel)
        assertEquals(95L, info.video.durationSec)
        // Chapters keep their page order as title and start-second pairs: 0, 25, 50, 70, all
        // inside the 95 s duration.
        assertEquals(listOf("Ingredientes" to 0, "Massa" to 25, "Forno" to 50, "Cobertura" to 70), info.chapters.map { it.title to it.startSec })
        assertEquals(listOf("pt-BR", "en"), info.subtitles.map { it.language })
        // Qualities come highest first, and details.videoQualities lists the same heights in the
        // same order.
        assertEquals(listOf(720, 360), info.qualities)
        assertTrue(info.related.isNotEmpty())
        val details = yt.details("aurBoloCen1")
        assertEquals(listOf(720, 360), details.videoQualities.map { it.height })
        assertTrue(details.bestAudioBytes > 0)
    }

    @Test fun unknownVideoFailsAsUnavailable() {
        // runBlocking sits inside runCatching, so the exception thrown by watch is captured as a
        // value. It must be ContentNotAvailableException and carry the user-facing message
        // unchanged.
        val e = runCatching { runBlocking { yt.watch("semVideo000") } }.exceptionOrNull()
        assertTrue(e is ContentNotAvailableException)
        assertEquals("Este vídeo não está disponível", e!!.message)
    }

    @Test fun channelPageAndMore() = runBlocking {
        val page = yt.channel("https://www.youtube.com/channel/UCauroraCozinha")
        assertEquals("Cozinha da Aurora", page.ref.name)
        assertEquals(184000L, page.ref.subscribers)
        assertNotNull(page.banner)
        assertEquals(4, page.videos.size)
        // channelMore continues from the tab and token of the first page. It returns the 2
        // remaining videos and a null token, 6 videos in all.
        val (more, next) = yt.channelMore(page.tab!!, page.next)
        assertEquals(2, more.size)
        assertNull(next)
    }

    @Test fun playlistPageAndMore() = runBlocking {
        val url = "https://www.youtube.com/playlist?list=PLreceitasDomingo"
        val page = yt.playlist(url)
        assertEquals(PlaylistRef(url, "Receitas de domingo", "Cozinha da Aurora", "https://i.ytimg.com/vi/aurFeijoad5/maxresdefault.jpg", 5), page.ref)
        assertEquals(4, page.videos.size)
        // The follow-up call passes page.ref back together with the token. The single remaining
        // video brings the total to the ref's count of 5.
        val rest = yt.playlist(url, page.next, page.ref)
        assertEquals(listOf("aurMousse06"), rest.videos.map { it.id })
        assertNull(rest.next)
    }

    @Test fun trendingList() = runBlocking {
        val music = yt.kiosk("trending_music")
        assertEquals(listOf("Forró pé de serra (clipe oficial)", "Samba de roda ao vivo na praça", "Aula de violão: primeiros acordes explicada"), music.titles())
        // Kiosk ids are matched as given: "Trending" returns a first page of 10, and its next
        // token yields the final 2.
        val trending = yt.kiosk("Trending")
        assertEquals(10, trending.items.size)
        assertEquals(2, yt.kiosk("Trending", trending.next).items.size)
    }
}
