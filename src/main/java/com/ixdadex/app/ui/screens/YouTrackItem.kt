/*
 * Shows the Video at a list index as a MiniTrack, and tapping it calls watch on the view model.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel


@Composable
internal fun HistoryRowContent(items: List<Any?>, main: MainViewModel, progressMap: Map<String, Float>, index: Int) {
    // Throws if index is out of range or if the entry there is not a Video.
    val video = items[index] as Video
    val track = video.toTrack()
    /**
     * No entry means 0.
     */
    val progress = progressMap[video.id]
    MiniTrack(
        track = track,
        progress = progress ?: 0f,
        onClick = { main.watch(video) }
    )
}
