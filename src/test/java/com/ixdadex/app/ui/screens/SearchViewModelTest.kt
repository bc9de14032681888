/*
 * Checks that SearchViewModel drops the results of requests it has replaced, pumping the main
 * looper while searches run. settle waits out loading. drain gives replaced requests a second to
 * land and then idles again, so any late write would show in the assertions.
 */
package com.ixdadex.app.ui.screens

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.NxApp
import com.ixdadex.app.StandInServer
import com.ixdadex.app.data.SearchKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    private val graph = ApplicationProvider.getApplicationContext<NxApp>().graph

    /** A new search, or clearing one, drops what is still on its way: a search loading, a next page. */
    @Test fun aNewSearchReplacesTheRequestsStillRunning() {
        StandInServer.ensureStarted()
        val vm = SearchViewModel()
        fun settle() {
            val end = System.currentTimeMillis() + 60_000
            while (vm.loading.value && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        // what a replaced request would still write comes in meanwhile
        fun drain() { Thread.sleep(1_000); shadowOf(Looper.getMainLooper()).idle() }
        vm.search("receita")
        settle()
        // A next page is requested and cleared at once; its late reply must not refill the
        // results.
        vm.more()
        vm.clear()
        drain()
        assertTrue(vm.results.value.isEmpty())

        vm.search("receita")
        settle()
        vm.more()
        // Two searches replace the pending page and each other. Only the "brigadeiro" results may
        // remain, with the same keys in the same order as a direct search, and the dropped
        // requests must leave no error.
        vm.search("samba")
        vm.search("brigadeiro")
        settle()
        drain()
        assertNull(vm.error.value)
        val expected = runBlocking { graph.youtube.search("brigadeiro", SearchKind.TUDO).items }
        assertEquals(expected.map { it.key }, vm.results.value.map { it.key })
    }
}
