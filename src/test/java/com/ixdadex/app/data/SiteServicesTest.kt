/*
 * Calls YtAccount's shorts search, Dislikes and SponsorBlock directly over a plain OkHttpClient,
 * with StandInServer answering. Each test runs the suspend calls inside runBlocking after
 * ensureStarted has run. Each test checks the paging, the filtering and the empty or unknown cases
 * of these services.
 */
package com.ixdadex.app.data

import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.StandInServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's services that talk to the site and its helpers, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SiteServicesTest {
    private val http = OkHttpClient()

    @Before fun server() = StandInServer.ensureStarted()

    @Test fun shortsSearchWithoutAccountPagesThrough() = runBlocking {
        val account = YtAccount(ApplicationProvider.getApplicationContext(), http)
        // This is a search without a signed-in account: "celular" matches one video, and every
        // result carries isShort.
        val first = account.searchShorts("celular")
        assertEquals(listOf("pxlShortG01"), first.videos.map { it.id })
        assertTrue(first.videos.all { it.isShort })
        val page1 = account.searchShorts("shorts brasil")
        // Passing page1's continuation fetches the remainder: 3 videos, then 1 video, then a null
        // continuation that marks the last page.
        val page2 = account.searchShorts("shorts brasil", page1.continuation)
        assertEquals(listOf(3, 1), listOf(page1.videos.size, page2.videos.size))
        assertNull(page2.continuation)
        // A query that matches nothing yields an empty list rather than an exception.
        assertTrue(account.searchShorts("nada disso existe").videos.isEmpty())
    }

    @Test fun votesAndSkipSegmentsOfACatalogueVideo() = runBlocking {
        assertEquals(Votes(48100, 620), Dislikes(http).votes("aurBoloCen1"))
        // An id the server doesn't know gives null rather than throwing.
        assertNull(Dislikes(http).votes("naoExiste00"))
        val sb = SponsorBlock(http)
        assertEquals(listOf(Segment(5000, 12000, "sponsor")), sb.segments("aurBoloCen1", setOf("sponsor")))
        // Segments are filtered by the requested category set. With every key of SponsorBlock.ALL,
        // the sponsor and outro segments both come back, in start order.
        assertEquals(listOf("sponsor", "outro"), sb.segments("aurBoloCen1", SponsorBlock.ALL.keys).map { it.category })
        // A video that has no segments at all yields an empty list.
        assertEquals(emptyList<Segment>(), sb.segments("aurLasanha3", SponsorBlock.ALL.keys))
    }
}
