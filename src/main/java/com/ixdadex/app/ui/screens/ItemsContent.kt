/*
 * Wraps a local Track as a Video so the shared video row can draw it: tapping plays the original
 * track, and the menu action stores the wrapped video in menuVideo.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.runtime.Composable
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoRow

/** Linha de uma faixa local (histórico, assistir depois) desenhada como vídeo. */
@Composable
internal fun VideoRow(t: Track, main: MainViewModel, progress: Map<String, Float>) {
            val v = Video(t.id, t.title, t.artist, null, null, t.durationSec, -1L, null, null, t.thumb)
            // A track with no entry in progress gets 0f.
            VideoRow(
                v,
                { main.watch(t) },
                { main.menuVideo.value = v },
                progress = progress[t.id] ?: 0f
            )
}
