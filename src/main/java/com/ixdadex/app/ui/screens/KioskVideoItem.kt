package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoCard

class KioskVideoItem(
    val items: List<Any?>,
    val main: MainViewModel,
    val progressState: State<Map<String, Float>>
)

@Composable
fun KioskVideoItem.invoke(scope: LazyItemScope, index: Int) {
    /**
     * The cast throws ClassCastException unless the item at index is a Video.
     */
    val video = items[index] as Video
    /**
     * Reading the State value here recomposes this item when the map changes; no entry means 0.
     */
    val progress = progressState.value[video.id]
    VideoCard(
        video = video,
        onClick = { main.watch(video) },
        onMore = { main.menuVideo.value = video },
        progress = progress ?: 0f
    )
}
