/*
 * Shows the four audio formats as pills. The first value of each pair is stored in audioFormat and
 * passed to formatHint, and the second is only the visible text.
 */
package com.ixdadex.app.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixdadex.app.download.DownloadOptions
import com.ixdadex.app.ui.components.Pill

/** Opções de formato de áudio. */
@Composable
internal fun DownloadSheetFormatPills(
    opts: MutableState<DownloadOptions>,
) {
    listOf(
        "mp3" to "MP3", "m4a" to "M4A", "opus" to "OPUS", "original" to "Original"
    ).forEach { (f, lbl) ->
        Pill(
            label = lbl,
            selected = opts.value.audioFormat == f,
            onClick = { opts.value = opts.value.copy(audioFormat = f) },
            hint = formatHint(f)
        )
    }
}
