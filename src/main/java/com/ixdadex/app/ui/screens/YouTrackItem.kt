package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

class YouTrackItem(
    val items: List<Any?>,
    val main: MainViewModel,
    val progressState: State<Map<String, Float>>
)

@Composable
fun YouTrackItem.invoke(scope: LazyItemScope, index: Int) {
    /**
     * The cast throws ClassCastException unless the item at index is a Video.
     */
    val video = items[index] as Video
    val track = video.toTrack()
    /**
     * Reading the State value here recomposes this item on change; no entry means 0.
     */
    val progress = progressState.value[video.id]
    MiniTrack(
        track = track,
        progress = progress ?: 0f,
        onClick = { main.watch(video) }
    )
}
