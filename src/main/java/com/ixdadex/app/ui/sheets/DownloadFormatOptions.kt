/*
 * Renders a pair of pills that choose the video container in the shared download options.
 */
package com.ixdadex.app.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixdadex.app.download.DownloadOptions
import com.ixdadex.app.ui.components.Pill

@Composable
internal fun DownloadFormatOptions(opts: MutableState<DownloadOptions>) {
    val o = opts.value
    // The click reads opts.value again rather than o, so a tap copies the latest options and
    // changes only the container.
    Pill("MP4", o.videoContainer == "mp4", onClick = { opts.value = opts.value.copy(videoContainer = "mp4") }, hint = "toca em tudo")
    Pill("MKV", o.videoContainer == "mkv", onClick = { opts.value = opts.value.copy(videoContainer = "mkv") }, hint = "máxima qualidade")
}
