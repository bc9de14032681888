/*
 * Walks MainActivity's bottom tabs, search and Explorar, checking titles on screen and, where it
 * matters, the player and the stored search history. A helper opens the search field and types.
 * Submitting runs the query, a tapped suggestion runs and records it, and the history shown for an
 * empty field can be cleared row by row. Paging is checked by scrolling until a later match
 * appears, or on a screen tall enough that the first page leaves room.
 */
package com.ixdadex.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToNodeAction
import com.ixdadex.app.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The bottom tabs, search (results, second page, suggestion, history) and explore, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class NavigationTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun eachTabOpensItsScreen() {
        compose.seen("Melhores momentos futebol")
        compose.tap("Explorar"); compose.seen("Filmes e séries")
        compose.tap("Inscrições"); compose.seen("Buscar canais")
        compose.tap("Você"); compose.seen("Histórico completo")
        compose.tap("Shorts")
        // Opening Shorts starts playback, so the player is awaited before its title is looked for.
        compose.until { host.app.graph.player.state.value.current != null }
        compose.seen(host.app.graph.player.state.value.current!!.title)
        compose.tap("Início"); compose.seen("NX Vídeos")
    }

    private fun typeSearch(q: String) {
        // The field appears only after the search button is tapped, so a node with a set-text
        // action is awaited before typing.
        compose.onNodeWithContentDescription("Buscar").performClick()
        compose.until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(q)
    }

    @Test fun searchShowsMatchesAndASecondPage() {
        typeSearch("receita")
        // The keyboard's action submits the query.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.seen("Pão de queijo mineiro")
        // Five a page: the sixth match comes with the next page, once the list nears its end.
        compose.until { runCatching {
            // Substring match; performScrollToNode throws until the match has loaded, and
            // runCatching makes until retry.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Mousse de maracujá", true))
        }.isSuccess }
    }

    @Test fun suggestionAndHistory() {
        typeSearch("brigad")
        // The tapped suggestion runs as the search and is stored in the history.
        compose.tap("brigadeiro gourmet em 5 minutos")
        compose.seen("Brigadeiro gourmet em 5 minutos")
        assertTrue("brigadeiro gourmet em 5 minutos" in host.app.graph.prefs.getSearchHistory())
        // Back leaves search for the home screen.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.seen("NX Vídeos")
        compose.onNodeWithContentDescription("Buscar").performClick()
        // A blank field lists the history, each row with its remove button.
        val remove = hasClickAction() and hasAnySibling(hasText("brigadeiro gourmet em 5 minutos"))
        compose.until { compose.onAllNodes(remove, true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(remove, true).performClick()
        compose.until { !compose.shows("brigadeiro gourmet") }
        // Removing the only entry empties the stored history.
        assertTrue(host.app.graph.prefs.getSearchHistory().isEmpty())
    }

    @Test fun exploreOpensACategorysTrendingList() {
        compose.tap("Explorar")
        compose.tap("Games")
        compose.seen("Speedrun recorde mundial comentado")
        compose.seen("Detonado Reino de Pixel parte 1")
    }

    // The whole first page of "Em alta" (ten of twelve) fits: the rest still comes, with no scroll.
    @Test @Config(qualifiers = "w360dp-h8000dp") fun aPageThatFitsTheScreenBringsTheNext() {
        compose.tap("Em alta")
        compose.seen("Pão de queijo mineiro")
        compose.tap("Explorar")
        // The same list is checked again, reached through Explorar's "Em alta".
        compose.tap("Em alta")
        compose.seen("Pão de queijo mineiro")
    }
}
