/*
 * Exercises the Shorts tab and the long-press video menu of the home feed on a live MainActivity.
 * Results are read straight from the app graph's player and library and from the activity's
 * MainViewModel. Each menu action is checked through the state it should change: the player's
 * current item and queue, the favorite ids, the started share chooser, or titles leaving the feed.
 * Waits poll with compose.until rather than asserting at once.
 */
package com.ixdadex.app.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import com.ixdadex.app.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Shorts feed and the "⋮" video menu on the home feed, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class FeedTest {
    /**
     * The 2400dp-tall screen set on the class lets the home feed lay out more rows without
     * scrolling. AppHost, with order 0, is set up before the activity launches.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so each read reaches the current graph and the activity's view model. A
     * value captured at construction would be read before the rules have run.
     */
    private val player get() = host.app.graph.player
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    @Test fun shortsPlaysTheFirstAndMovesOnSwipe() {
        compose.tap("Shorts")
        // Shorts starts playing once opened, and the first item plays on repeat-one, as the next
        // assertion checks.
        compose.until { player.state.value.current != null && player.state.value.isPlaying }
        val first = player.state.value.current!!
        assertTrue(player.state.value.repeatOne)
        compose.seen(first.title)
        // An upward swipe from 70% to 20% of the root's height must move the player to a different
        // item.
        compose.onRoot().performTouchInput { swipeUp(startY = bottom * 0.7f, endY = bottom * 0.2f) }
        compose.until { player.state.value.current.let { it != null && it.id != first.id } }
        compose.seen(player.state.value.current!!.title)
    }

    /**
     * Waits for the title, then long-presses it to open its menu.
     */
    private fun menu(title: String) {
        compose.seen(title)
        compose.onNodeWithText(title).performTouchInput { longClick() }
    }

    @Test fun videoMenuSavesQueuesAndShares() {
        menu("Melhores momentos futebol: clássico de domingo")
        compose.tap("Assistir depois")
        compose.seen("Salvo em Assistir depois")
        // favoriteIds is a flow; first() reads its current set, blocking inside each poll.
        compose.until { "bolGols0001" in runBlocking { host.app.graph.library.favoriteIds.first() } }

        menu("Review celular Nimbus X: vale a pena?")
        compose.tap("Pôr na fila")
        // Queuing while nothing plays makes that video the current one.
        compose.until { player.state.value.current?.id == "pxlReview01" }
        menu("Samba de roda ao vivo na praça")
        compose.tap("Assistir a seguir")
        menu("Detonado Reino de Pixel parte 1")
        compose.tap("Pôr na fila")
        // "Assistir a seguir" puts the samba video right after the current one and "Pôr na fila"
        // appends, so the order is review, samba, Detonado.
        compose.until { player.state.value.queue.size == 3 }
        assertEquals(listOf("pxlReview01", "somSamba001", "arnDetonado"), player.state.value.queue.map { it.id })

        menu("Bolo de cenoura fácil com cobertura de chocolate")
        compose.tap("Compartilhar")
        // Robolectric's shadow records the intent the activity started; sharing wraps the text
        // intent in a chooser under EXTRA_INTENT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("aurBoloCen1"))
    }

    @Test fun videoMenuHidesWhatTheUserRejects() {
        compose.seen("Truque do ovo perfeito") // on the Shorts shelf, of the channel blocked below
        menu("Documentário: o mar profundo")
        compose.tap("Não tenho interesse")
        // "Não tenho interesse" hides only that video.
        compose.until { !compose.shows("Documentário: o mar profundo") }
        menu("Bolo de cenoura fácil com cobertura de chocolate")
        compose.tap("Bloquear este canal")
        // Blocking the channel hides all three of its videos seen here, the Shorts-shelf one
        // included, while another channel's video stays.
        compose.until { !compose.shows("Bolo de cenoura") && !compose.shows("Brigadeiro gourmet") && !compose.shows("Truque do ovo") }
        assertTrue(compose.shows("Melhores momentos futebol"))
        // A channel's blocked entry carries a "c:" prefix and the channel id.
        assertTrue(vm.blocked.value.any { it.startsWith("c:") && "UCauroraCozinha" in it })
    }
}
