package com.ixdadex.app.engine

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixdadex.app.data.Prefs
import com.ixdadex.app.download.HostEngines
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J55: the yt-dlp engine update. Its release source can't be reached from here: it fails cleanly. */
@RunWith(RobolectricTestRunner::class)
class YtDlpTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun staleUpdateFailsCleanlyAndStaysDue() = runBlocking {
        HostEngines.install(context)
        val prefs = Prefs(context)
        val ytdlp = YtDlp(context)
        prefs.lastYtdlpUpdate = 0L
        ytdlp.updateIfStale(prefs)
        assertTrue(ytdlp.ready)
        // the time is written only after an update went through, so the next start tries again
        assertEquals(0L, prefs.lastYtdlpUpdate)
        assertTrue(runCatching { ytdlp.update(nightly = false) }.isFailure)
    }
}
