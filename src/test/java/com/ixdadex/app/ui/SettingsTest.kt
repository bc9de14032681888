/*
 * Changes settings on MainActivity's Ajustes screen and checks both the stored preference and its
 * effect on the home feed after returning to "Início". The Shorts switch is read again after the
 * activity is recreated. A blocked word is typed and added, and offline mode is checked by trying
 * to open a video that is not downloaded.
 */
package com.ixdadex.app.ui

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ixdadex.app.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Settings: a toggle persists across a recreated activity; a blocked word hides its videos; offline
 * mode opens only what is downloaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class SettingsTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits on "Esconder Shorts" so the screen is up before the next step.
     */
    private fun openSettings() { compose.tap("Você"); compose.tap("Ajustes"); compose.seen("Esconder Shorts") }

    @Test fun togglePersists() {
        compose.seen("Truque do ovo perfeito") // the Home Shorts shelf
        openSettings()
        compose.tap("Esconder Shorts")
        // The tap writes prefs.hideShorts right away.
        assertTrue(host.app.graph.prefs.hideShorts)
        compose.activityRule.scenario.recreate()
        compose.seen("Esconder Shorts")
        // The switch is a separate toggleable node beside the label, so the unmerged tree is
        // searched.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Esconder Shorts")), useUnmergedTree = true).assertIsOn()
        compose.tap("Início")
        compose.seen("Melhores momentos futebol")
        assertFalse(compose.shows("Truque do ovo perfeito"))
    }

    @Test fun blockedWordHidesItsVideos() {
        openSettings()
        // The field labelled "Palavra" may lie below the fold, so it is scrolled to first.
        compose.onNode(hasSetTextAction() and hasText("Palavra")).apply { performScrollTo() }.performTextInput("cenoura")
        compose.tap("Bloquear")
        compose.seen("Palavra: cenoura")
        compose.tap("Início")
        compose.seen("Melhores momentos futebol")
        // "cenoura" is part of the title, so the carrot cake video is hidden.
        assertFalse(compose.shows("Bolo de cenoura"))
    }

    @Test fun offlineModeOpensOnlyDownloads() {
        openSettings()
        compose.tap("Modo offline")
        compose.tap("Início")
        compose.tap("Melhores momentos futebol")
        // The notice shows and nothing is handed to the player.
        compose.seen("só abre o que está baixado")
        assertNull(host.app.graph.player.state.value.current)
    }
}
