package com.ixdadex.app.ui.sheets

import androidx.compose.runtime.MutableState

import com.ixdadex.app.data.Track
import com.ixdadex.app.download.DownloadOptions
import com.ixdadex.app.ui.DownloadRequest
import com.ixdadex.app.ui.MainViewModel

/** Inicia o download com as opções escolhidas e fecha a folha. */
private fun downloadSheetAction(
    track: Track,
    request: DownloadRequest,
    model: MainViewModel,
    close: () -> Unit,
    preparing: MutableState<Boolean>,
    status: MutableState<String?>,
    opts: MutableState<DownloadOptions>,
) {
    val out = opts.value
    // Applies the audio quality from settings; opts is written only when the result differs, so an
    // unchanged value causes no state update.
    val chosen = out.forQuality(model.settings.value.audioQuality)
    if (chosen != out) opts.value = chosen
    // Only audio-only downloads of a watch URL fetch qualities first; everything else downloads at
    // once with no quality list.
    if (out.audioOnly && track.isWatchUrl && track.url.isNotBlank()) {
        preparing.value = true
        status.value = "Preparando qualidades…"
        // The busy flag and message are cleared before the result is checked. On a null or failed
        // result the sheet stays open with an error.
        model.fetchQualitiesFor(track.url) { qualities ->
            val q = qualities
            preparing.value = false
            status.value = null
            if (q == null || q.error) {
                status.value = "Não foi possível carregar as qualidades"
            } else {
                model.downloadWithOptions(request, chosen, q)
                close()
            }
        }
    } else {
        // The quality list is null here.
        model.downloadWithOptions(request, chosen, null)
        close()
    }
}
