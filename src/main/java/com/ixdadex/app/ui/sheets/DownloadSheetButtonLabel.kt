/*
 * Fills a row with a download icon, a gap and one line of text built from the request's track
 * count and the current options' label. Reading the state here makes the label follow option
 * changes.
 */
package com.ixdadex.app.ui.sheets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdadex.app.download.DownloadOptions
import com.ixdadex.app.ui.DownloadRequest
import com.ixdadex.app.ui.components.TextoLinha

/** Ícone e rótulo do botão de download, com a quantidade de faixas quando houver mais de uma. */
@Composable
private fun RowScope.DownloadSheetButtonLabel(
    req: DownloadRequest,
    opts: MutableState<DownloadOptions>,
) {
    Icon(Icons.Rounded.Download, null)
    Spacer(Modifier.width(8.dp))
    // With three tracks this reads "Baixar 3 · " plus the label, while a single track or none
    // leaves the count out.
    TextoLinha(
        if (req.tracks.size > 1)
            "Baixar ${req.tracks.size} · ${opts.value.label}"
        else
            "Baixar · ${opts.value.label}",
        style = MaterialTheme.typography.labelLarge,
    )
}
