/*
 * Renders the body of a download sheet for one track or a batch, built around a DownloadOptions
 * value that the caller holds in a MutableState. Each pill, chip and toggle writes a changed copy
 * back into opts, so the sheet is recomposed from that one value. The caller also holds details,
 * loadingDetails and showCut. When details is loaded it supplies the title, artist, thumbnail and
 * the track that gets enqueued. The button clears the cut times when the cut panel is closed,
 * hands the tracks and options to main.enqueue, and then calls onDismiss.
 */
package com.ixdadex.app.ui.sheets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixdadex.app.data.Details
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.formatBytes
import com.ixdadex.app.download.DownloadOptions
import com.ixdadex.app.ui.DownloadRequest
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Artwork
import com.ixdadex.app.ui.components.Pill
import com.ixdadex.app.ui.theme.Cores

/**
 * A non-null single means the sheet is for one track; it decides the header text, the open-in
 * button and the cut section. heights goes to the resolution chips and durationSec goes to the
 * bitrate chips, and neither is read anywhere else here.
 */
@Composable
internal fun ColumnScope.DownloadSheetContent(
    req: DownloadRequest,
    single: Track?,
    details: MutableState<Details?>,
    loadingDetails: MutableState<Boolean>,
    opts: MutableState<DownloadOptions>,
    heights: List<Pair<Int, Long>>,
    durationSec: Long,
    isYouTube: Boolean,
    showCut: MutableState<Boolean>,
    main: MainViewModel,
    onDismiss: () -> Unit,
) {
    // The vertical scroll lets the long option list fit on short screens, and
    // navigationBarsPadding keeps the button above the system navigation bar.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(bottom = 16.dp)
    ) {
        Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail falls back in order: single's thumb, then the loaded details track,
            // then the request's first track. If req.tracks is empty and nothing else matches, the
            // url is null.
            Artwork(
                url = single?.thumb ?: details.value?.track?.thumb ?: req.tracks.firstOrNull()?.thumb,
                modifier = Modifier.size(60.dp),
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // For one track the loaded details title wins over single's own title; for a batch
                // the request title is shown.
                Text(
                    single?.let { details.value?.track?.title ?: it.title } ?: req.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    single?.let { details.value?.track?.artist ?: it.artist }
                        ?: "${req.tracks.size} vídeos, mesmas opções pra todos",
                    color = Cores.TextoFraco,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // This button shows only for a shared YouTube request with one track. It opens the
            // details track if loaded, otherwise single, and then closes the sheet.
            if (req.fromShare && single != null && isYouTube) {
                IconButton(onClick = {
                    main.watch(details.value?.track ?: single)
                    onDismiss()
                }) { Icon(Icons.Rounded.OpenInNew, "assistir lá no NX", tint = Cores.Acento) }
            }
        }

        // Áudio / vídeo
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both pills write the same video flag and each reads its selected state from that
            // flag, so exactly one of the two is ever selected.
            Pill(
                "Áudio", !opts.value.video,
                { opts.value = opts.value.copy(video = false) },
                Modifier.weight(1f)
            )
            Pill(
                "Vídeo", opts.value.video,
                { opts.value = opts.value.copy(video = true) },
                Modifier.weight(1f)
            )
        }
        if (!opts.value.video) {
            Label("Formato")
            Chips { DownloadSheetFormatPills(opts) }
            // Seletor de kbps só aparece pro MP3
            if (opts.value.audioFormat == "mp3") {
                Label("Qualidade")
                Chips { DownloadSheetBitratePills(single, durationSec, opts) }
            } else {
                // Mostra o melhor áudio disponível, quando os detalhes já trouxeram esse dado
                val best = details.value
                // The bestAudioKbps > 0 check hides the line when details is loaded but carries no
                // bitrate figure.
                if (best != null && best.bestAudioKbps > 0) {
                    Text(
                        "Melhor áudio disponível: ~${best.bestAudioKbps} kbps · ${formatBytes(best.bestAudioBytes)}",
                        Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                        color = Cores.TextoFraco,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else {
            // In video mode the resolution chips wait on loadingDetails, because heights is only
            // meaningful once the details have arrived.
            Label("Qualidade")
            // Enquanto os detalhes (lista real de resoluções) ainda carregam, mostramos um
            // indicador curto em vez dos chips.
            if (loadingDetails.value) {
                Row(
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = Cores.Acento
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Vendo as qualidades desse vídeo...",
                        color = Cores.TextoFraco,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // heights holds Int/Long pairs, and how they become chips is left to
                // DownloadSheetHeightPills.
                Chips { DownloadSheetHeightPills(opts, heights) }
            }
            Label("Formato")
            Chips { DownloadFormatOptions(opts) }
        }

        Spacer(Modifier.height(8.dp))
        // Each toggle copies opts with a single field changed, so the other choices survive.
        Toggle("Capa e informações", opts.value.embedThumb) {
            opts.value = opts.value.copy(embedThumb = it)
        }
        // The subtitle toggle is hidden in audio mode, but embedSubs stays in opts with whatever
        // value it last had.
        if (opts.value.video) {
            Toggle("Legendas (pt/en)", opts.value.embedSubs) {
                opts.value = opts.value.copy(embedSubs = it)
            }
        }
        // The SponsorBlock toggle is offered only when isYouTube is true.
        if (isYouTube) {
            Toggle("Cortar patrocínio (SponsorBlock)", opts.value.sponsorBlock) {
                opts.value = opts.value.copy(sponsorBlock = it)
            }
        }
        Toggle("Download acelerado (aria2c)", opts.value.aria2) {
            opts.value = opts.value.copy(aria2 = it)
        }

        // Recorte (apenas pra um vídeo só)
        if (single != null) {
            // Tapping the whole row flips showCut, and the scissors icon switches to the accent
            // colour while the panel is open.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { showCut.value = !showCut.value }
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Rounded.ContentCut, null, Modifier.size(20.dp),
                    tint = if (showCut.value) Cores.Acento else Cores.TextoFraco
                )
                Spacer(Modifier.width(12.dp))
                Text("Baixar só um trecho", style = MaterialTheme.typography.bodyLarge)
            }
            // The time fields write into opts.cutStart and opts.cutEnd. Because && binds tighter
            // than ||, rangeValid below is true either when the panel is closed or when both times
            // are valid.
            AnimatedVisibility(visible = showCut.value) {
                DownloadSheetTimeFields(opts)
            }
        }

        // With the cut panel open, the button is enabled only when both cut fields pass
        // isValidTime. A closed panel's times are blanked below, so they don't count.
        val rangeValid = !showCut.value || DownloadOptions.isValidTime(opts.value.cutStart) &&
            DownloadOptions.isValidTime(opts.value.cutEnd)

        // Enqueue uses the single loaded details track when there is one. Otherwise, including a
        // single track whose details never loaded, it sends req.tracks as given.
        Button(
            onClick = {
                val finalOpts = if (showCut.value) opts.value
                else opts.value.copy(cutStart = "", cutEnd = "")
                val list = if (single != null && details.value != null) listOf(details.value!!.track)
                else req.tracks
                main.enqueue(list, finalOpts)
                onDismiss()
            },
            enabled = rangeValid,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .height(54.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Cores.Acento, contentColor = Color.White)
        ) {
            // The count label applies only to non-shared requests with more than one track. A
            // shared request with several tracks falls through to the video or audio label.
            Text(
                when {
                    !req.fromShare && req.tracks.size > 1 -> "Baixar ${req.tracks.size} itens"
                    opts.value.video -> "Baixar vídeo"
                    else -> "Baixar áudio"
                }
            )
        }
    }
}
