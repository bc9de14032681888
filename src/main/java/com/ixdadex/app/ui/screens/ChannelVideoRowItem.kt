/*
 * Emits one row per video, keyed by the caller's key function, with watch progress looked up by
 * video id.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State

import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoRow

internal fun LazyListScope.playlistVideoRow(
    items: List<Video>,
    key: (Video) -> String,
    main: MainViewModel,
    progress: State<Map<String, Float>>,
) {
    items(items, key = key) { v ->
        val pos = progress.value[v.id]
        // A video with no progress entry shows 0; tapping it starts watching, and the menu action
        // stores it in menuVideo.
        VideoRow(v, { main.watch(v) }, { main.menuVideo.value = v }, progress = pos ?: 0f)
    }
}
