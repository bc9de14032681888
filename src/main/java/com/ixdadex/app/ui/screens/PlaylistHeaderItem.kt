/*
 * Draws the top of a playlist screen: cover thumbnail, title, a subtitle of uploader and video
 * count, and two buttons. "Play all" passes the videos already loaded to the view model. "Download
 * all" fetches more pages in the given coroutine scope, starting from the page token next, then
 * queues every collected track for download under the playlist title. Both buttons stay disabled
 * while the loaded list is empty.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Thumb
import com.ixdadex.app.ui.components.paddingLado
import com.ixdadex.app.ui.theme.Cores

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.schabi.newpipe.extractor.Page

/**
 * head supplies the shown metadata and is passed to each page fetch, while ref supplies only the
 * URL; next is the token for the page after videos, or null when none remains.
 */
@Composable
internal fun PlaylistHeader(
    head: PlaylistRef,
    main: MainViewModel,
    videos: List<Video>,
    scope: CoroutineScope,
    next: Page?,
    ref: PlaylistRef,
) {
        Column(Modifier.padding(horizontal = 16.dp), Arrangement.Top, Alignment.Start) {
            Thumb(head.thumb, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            Text(head.title, style = MaterialTheme.typography.headlineSmall)
            // Blank parts are dropped before joining, so with count 0 only the uploader shows, and
            // with count 12 the line reads "uploader · 12 vídeos".
            Text(
                listOf(
                    head.uploader,
                    if (head.count > 0) "${head.count} vídeos" else "",
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = Cores.TextoFraco,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                Modifier.padding(vertical = 12.dp),
                Arrangement.spacedBy(8.dp),
                Alignment.Top,
            ) {
                Button(
                    onClick = { main.playAll(videos) },
                    enabled = videos.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(Cores.Texto, Cores.Fundo),
                    contentPadding = paddingLado,
                    modifier = Modifier.weight(1f),
                ) { Text("▶  Tocar tudo") }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // coleta até 500 faixas para baixar a playlist inteira
                            var acc = videos
                            var cur = next
                            // The cap is checked only before each fetch and whole pages are
                            // appended, so the total can pass 500: with 480 loaded and a page of
                            // 100, all 580 are kept.
                            while (cur != null && acc.size < 500) {
                                // A failed fetch ends the loop rather than the whole action, so
                                // the download still starts with the pages gathered so far.
                                val p = runCatching { main.graph.youtube.playlist(ref.url, cur, head) }
                                    .getOrNull() ?: break
                                acc = acc + p.videos
                                cur = p.next
                            }
                            // Runs even when no page was fetched, so with next null only the
                            // loaded videos are downloaded.
                            main.download(acc.map { it.toTrack() }, head.title)
                        }
                    },
                    enabled = videos.isNotEmpty(),
                    contentPadding = paddingLado,
                    modifier = Modifier.weight(1f),
                ) { Text("↧  Baixar tudo") }
            }
        }
    }
