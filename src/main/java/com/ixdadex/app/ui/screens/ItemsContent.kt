package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoRow

class ItemsContent(
    private val items: List<Track>,
    private val main: MainViewModel,
    private val progress: State<Map<String, Float?>>
) {
    @Composable
    operator fun invoke(row: LazyItemScope, index: Int) {
        kotlin.run {
            val t = items[index]
            // VideoRow takes a Video, so one is built from the Track. Fields a Track lacks are
            // passed as null or -1L.
            val v = Video(t.id, t.title, t.artist, null, null, t.durationSec, -1L, null, null, t.thumb)
            VideoRow(
                v,
                { main.watch(t) },
                { main.menuVideo.value = v },
                progress = progress.value[t.id] ?: 0f
            )
        }
    }
}
