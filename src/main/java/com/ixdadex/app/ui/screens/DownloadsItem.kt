/*
 * Renders the Downloads row of the You screen, summarising download statuses in its subtitle and
 * calling open when tapped.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.runtime.State

import com.ixdadex.app.data.db.DownloadEntity

@Composable
internal fun youScreenDownloads(open: () -> Unit, downloads: List<DownloadEntity>) {
        val done = downloads.count { it.status == "done" }
        val active = downloads.count {
            it.status == "running" || it.status == "queued"
        }
        // For example, statuses done, done, queued and failed give "2 baixados · 1 na fila". With
        // nothing running or queued, listOfNotNull drops the null and only "2 baixados" remains.
        IconRow(
            Icons.Rounded.Download, "Downloads",
            listOfNotNull("$done baixados", if (active > 0) "$active na fila" else null).joinToString(" · "),
            onClick = { open() },
        )
    }
