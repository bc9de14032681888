/*
 * Runs AppUpdate's check and download against the local HTTP server that StandInServer starts. One
 * test walks the full flow: the check finds a newer version, a download whose hash can't match
 * ends in Falhou, and the real download ends in Pronta with a non-empty file. A second check then
 * returns that same Pronta.
 */
package com.ixdadex.app.data

import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.NxApp
import com.ixdadex.app.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val graph = ApplicationProvider.getApplicationContext<NxApp>().graph

    /**
     * Runs before each test, so the app's HTTP client has a server to answer.
     */
    @Before fun server() = StandInServer.ensureStarted()

    @Test fun newerVersionIsFoundDownloadedAndCheckedAgainstItsHash() = runBlocking {
        val update = AppUpdate(graph.context, graph.http, graph.prefs)
        val found = update.verificar() as AppUpdate.Estado.Disponivel
        assertTrue(found.v.codigo > 4 && found.v.novidades.isNotEmpty())

        // A copy of the found version with a higher code and a different sha256. Its download must
        // fail with the Falhou message that carries this copy.
        val corrupted = found.v.copy(codigo = found.v.codigo + 1, sha256 = "0".repeat(64))
        assertEquals(AppUpdate.Estado.Falhou("O download falhou. Tente de novo.", corrupted), update.baixar(corrupted))

        val ready = update.baixar(found.v) as AppUpdate.Estado.Pronta
        assertTrue(ready.arquivo.length() > 0)
        // A later check finds the checked file and offers it without downloading again.
        assertEquals(ready, update.verificar())
    }
}
