/*
 * Offers a best-available pill plus one pill per supplied (height, bytes) pair, and each pill
 * writes its height into the shared options.
 */
package com.ixdadex.app.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixdadex.app.data.formatBytes
import com.ixdadex.app.download.DownloadOptions
import com.ixdadex.app.ui.components.Pill

/** Opções de resolução do vídeo; altura 0 significa a melhor disponível. */
@Composable
internal fun DownloadSheetHeightPills(
    opts: MutableState<DownloadOptions>,
    heights: List<Pair<Int, Long>>,
) {
    Pill("Melhor", selected = opts.value.videoHeight == 0,
        onClick = { opts.value = opts.value.copy(videoHeight = 0) })
    // A pill gets no hint when formatBytes yields an empty string, and the best pill never has
    // one.
    heights.forEach { (h, b) ->
        Pill(
            heightLabel(h),
            selected = opts.value.videoHeight == h,
            onClick = { opts.value = opts.value.copy(videoHeight = h) },
            hint = formatBytes(b).takeIf { it.isNotEmpty() }
        )
    }
}
