/*
 * Lays out start and end cut fields in a padded row. Each edit copies the shared options with only
 * its own bound changed, leaving the other options untouched.
 */
package com.ixdadex.app.ui.sheets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdadex.app.download.DownloadOptions

/** Campos de início e fim do corte, lado a lado. */
@Composable
internal fun AnimatedVisibilityScope.DownloadSheetTimeFields(
    opts: MutableState<DownloadOptions>,
) {
    Row(
        Modifier.padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights split the row width evenly between the two fields, so each gets half of
        // what remains after the 10 dp gap.
        TimeField(
            "Início", opts.value.cutStart,
            modifier = Modifier.weight(1f),
        ) { v ->
            opts.value = opts.value.copy(cutStart = v)
        }
        // Reads opts.value at edit time, so an earlier start edit survives.
        TimeField(
            "Fim", opts.value.cutEnd,
            modifier = Modifier.weight(1f),
        ) { v ->
            opts.value = opts.value.copy(cutEnd = v)
        }
    }
}
