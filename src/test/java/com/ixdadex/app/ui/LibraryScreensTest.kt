/*
 * Checks the "Novidades" dialog and the Downloads screen on MainActivity after seeding preferences
 * and the download table in AppHost's setup. The dialog's state lives in prefs.novidadesVistas,
 * which goes from the seeded 2 to 4 once dismissed, so a recreated activity skips it. The
 * Downloads screen splits the seeded rows into tabs by status and removes one through a confirm
 * dialog; the removal is then followed into the downloads repository.
 */
package com.ixdadex.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ixdadex.app.MainActivity
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.db.DownloadEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * An app updated from version 2 shows "Novidades" once; the Downloads screen lists the stored rows
 * by tab and removes one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class LibraryScreensTest {
    /**
     * This runs in AppHost, ordered before the compose rule, so the version and rows are stored
     * before MainActivity starts.
     */
    @get:Rule(order = 0) val host = AppHost { app ->
        app.graph.prefs.novidadesVistas = 2
        // Only a "failed" row gets the "Sem rede" error the screen must show.
        fun row(id: String, title: String, status: String) = DownloadEntity(
            track = Track(id, "https://www.youtube.com/watch?v=$id", title, "Som da Rua", 100, null),
            isVideo = false, options = "{}", label = "MP3 192 kbps", status = status, error = if (status == "failed") "Sem rede" else null,
            createdAt = 1L)
        // Both inserts finish inside runBlocking before setup returns.
        runBlocking {
            app.graph.db.downloads().insert(row("somForro003", "Forró pé de serra (clipe oficial)", "done"))
            app.graph.db.downloads().insert(row("somViolao02", "Aula de violão: primeiros acordes explicada", "failed"))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun novidadesShowOnceAfterAnUpdate() {
        compose.seen("O que tem de novo")
        compose.seen("Na 0.3.0")
        compose.tap("Continuar")
        compose.until { !compose.shows("O que tem de novo") }
        assertEquals(4, host.app.graph.prefs.novidadesVistas)
        // Recreating rereads the stored 4, so the dialog must stay away.
        compose.activityRule.scenario.recreate()
        compose.seen("NX Vídeos")
        assertEquals(false, compose.shows("O que tem de novo"))
    }

    @Test fun downloadsListsAndRemovesRows() {
        // The seeded version shows the dialog here too; it is dismissed first.
        compose.tap("Continuar")
        compose.tap("Você")
        compose.tap("Downloads")
        // The failed row counts under "Em andamento", the done one under "Baixados".
        compose.seen("Em andamento (1)")
        compose.seen("Aula de violão: primeiros acordes explicada")
        compose.seen("Sem rede")
        compose.tap("Baixados (1)")
        compose.seen("Forró pé de serra (clipe oficial)")
        compose.onNodeWithContentDescription("Remover").performClick()
        compose.seen("Remover \"Forró pé de serra (clipe oficial)\"?")
        compose.tap("Remover")
        // One row, the failed one, must remain in the table.
        compose.until { runBlocking { host.app.graph.downloads.all.first() }.size == 1 }
        compose.seen("Nenhum download")
    }
}
