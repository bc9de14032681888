/*
 * Lists four fixed bitrates as pills bound to the shared options, and selecting one copies the
 * options with the new rate.
 */
package com.ixdadex.app.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixdadex.app.data.Track
import com.ixdadex.app.data.formatBytes
import com.ixdadex.app.download.DownloadOptions
import com.ixdadex.app.ui.components.Pill

/** Opções de taxa de bits do áudio, com o tamanho estimado para uma única faixa. */
@Composable
internal fun DownloadSheetBitratePills(
    track: Track?,
    durationSec: Long,
    opts: MutableState<DownloadOptions>,
) {
    listOf(128, 192, 256, 320).forEach { br ->
        val size = if (durationSec > 0)
            // The 1000L keeps the math in Long so it cannot overflow Int: 128 kbps for 200 s is
            // 16000 bytes/s × 200 = 3,200,000 bytes.
            formatBytes(br * 1000L / 8 * durationSec)
        else "kbps"
        Pill(
            "$br kbps", selected = opts.value.audioKbps == br,
            onClick = { opts.value = opts.value.copy(audioKbps = br) },
            hint = if (track != null) size else null
        )
    }
}
