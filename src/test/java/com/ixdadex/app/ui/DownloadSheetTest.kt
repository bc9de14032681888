/*
 * Drives MainActivity's download sheet through Compose semantics to check that the cut's start
 * field gates the download button. The activity's view model opens the sheet, "Baixar só um
 * trecho" shows the cut fields, and the start text is swapped while the button's enabled state is
 * asserted.
 */
package com.ixdadex.app.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.ixdadex.app.MainActivity
import com.ixdadex.app.data.Track
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The download sheet's cut fields: an invalid time keeps the download button off. */
@RunWith(RobolectricTestRunner::class)
class DownloadSheetTest {
    /**
     * AppHost has order 0, so JUnit runs it outside the compose rule: its setup is done before
     * MainActivity launches.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun invalidCutTimeKeepsTheButtonOff() {
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        val track = Track("somForro003", "https://www.youtube.com/watch?v=somForro003", "Forró pé de serra (clipe oficial)", "Som da Rua", 100, null)
        // download changes UI state, so it is called on the main thread.
        compose.runOnUiThread { vm.download(listOf(track), track.title) }
        compose.tap("Baixar só um trecho")
        val button = compose.onNode(hasText("Baixar vídeo") and hasClickAction())
        val start = compose.onNode(hasText("Início") and hasSetTextAction())
        // Four colon-separated parts are no valid time, so the button must go off; "0:05" (five
        // seconds) must turn it back on.
        start.performTextReplacement("1:2:3:4")
        button.assertIsNotEnabled()
        start.performTextReplacement("0:05")
        button.assertIsEnabled()
    }
}
