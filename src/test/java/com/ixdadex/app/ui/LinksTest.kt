/*
 * Launches MainActivity with share and view intents and checks where each lands. A video link
 * plays from its time, a playlist or channel link opens its page, and any other link becomes a
 * download request. The empty compose rule launches nothing: each test opens its own
 * ActivityScenario, closes it with use, and the rule finds that activity's content. Results are
 * read from the app graph's player and library and from the scenario's MainViewModel.
 */
package com.ixdadex.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.ixdadex.app.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A shared link handed in as the launch intent opens the right place; the playlist and channel pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class LinksTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val player get() = host.app.graph.player

    /**
     * The explicit class name sends every intent to MainActivity instead of resolving it by
     * action.
     */
    private fun launch(intent: Intent) =
        ActivityScenario.launch<MainActivity>(intent.setClassName(host.app, MainActivity::class.java.name))
    private fun send(text: String) = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
    /**
     * onActivity runs its block on the main thread and returns after it, so vm is set when read.
     */
    private fun ActivityScenario<MainActivity>.vm(): MainViewModel {
        var vm: MainViewModel? = null
        onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm!!
    }
    private fun view(url: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @Test fun sharedVideoLinkPlaysFromItsStartTime() = send("Olha esse: https://youtu.be/aurBoloCen1?t=30").use {
        compose.seen("Bolo de cenoura fácil com cobertura de chocolate")
        // "t=30" is 30 seconds, so the position must reach 30 000 ms.
        compose.until { player.state.value.current?.id == "aurBoloCen1" && player.position.value >= 30_000 }
        // The link's track had no details: the player's item and the history get them once loaded.
        compose.until { player.state.value.current?.title == "Bolo de cenoura fácil com cobertura de chocolate" }
        compose.until { runBlocking { host.app.graph.library.history().first() }.singleOrNull()?.let { h -> h.artist.isNotBlank() && h.durationSec == 95L } == true }
    }

    @Test fun playlistLinkOpensThePlaylistAndPlaysAll() = view("https://www.youtube.com/playlist?list=PLreceitasDomingo").use {
        compose.seen("Receitas de domingo")
        compose.seen("Feijoada completa passo a passo")
        compose.tap("Tocar tudo")
        // A playlist page starts with four videos, so the queue holds at least four before its
        // order is checked against the playlist's.
        compose.until { player.state.value.queue.size >= 4 }
        assertEquals("aurFeijoad5", player.state.value.current?.id)
        assertEquals(listOf("aurFeijoad5", "aurLasanha3", "aurBoloCen1", "aurPaoQuei2"), player.state.value.queue.take(4).map { it.id })
    }

    @Test fun channelLinkOpensTheChannelAndSubscribes() = view("https://www.youtube.com/channel/UCpixelTechBR").use {
        compose.seen("Pixel Tech BR")
        compose.seen("Review celular Nimbus X: vale a pena?")
        compose.tap("Inscrever-se")
        compose.seen("Inscrito")
        val vm = it.vm()
        // subscribed holds entries containing the channel id, so a substring match is used.
        compose.until { vm.subscribed.value.any { u -> "UCpixelTechBR" in u } }
    }

    /** Scrolls the page's list until [text] is on it. */
    private fun scrollTo(text: String) = compose.until {
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test fun channelAndPlaylistPagesLoadTheirNextPage() {
        // The first page (4 videos) ends on screen: the 6th channel video and the 5th of the playlist come next.
        view("https://www.youtube.com/channel/UCauroraCozinha").use {
            compose.seen("Inscrever-se")
            scrollTo("Mousse de maracujá com 3 ingredientes")
        }
        view("https://www.youtube.com/playlist?list=PLreceitasDomingo").use {
            compose.seen("Tocar tudo")
            scrollTo("Mousse de maracujá com 3 ingredientes")
        }
    }

    /**
     * A link that is no site link opens the download sheet showing the URL.
     */
    @Test fun otherLinkAsksToDownloadIt() = send("https://example.com/clip.mp4").use {
        compose.seen("https://example.com/clip.mp4")
        // The request prefers video and carries one track whose id starts with "ext-".
        val req = it.vm().downloadRequest.value!!
        assertTrue(req.preferVideo && req.tracks.single().id.startsWith("ext-"))
    }
}
