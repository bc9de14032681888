/*
 * Shows a download action for one video in a lazy list, with the icon and label chosen by whether
 * the passed id is already in the downloaded set.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ixdadex.app.data.Video
import com.ixdadex.app.data.toTrack
import com.ixdadex.app.ui.MainViewModel

@Composable
internal fun LazyItemScope.WatchDownloadItem(id: String, model: MainViewModel, video: Video, downloaded: State<Set<String>>) {
    val saved = id in downloaded.value
    // Clicking calls download with a one-track list and the video title, whether or not the id is
    // already saved.
    Action(if (saved) Icons.Rounded.DownloadDone else Icons.Rounded.Download, if (saved) "Baixado" else "Baixar", onClick = {
        model.download(listOf(video.toTrack()), video.title)
    })
}
