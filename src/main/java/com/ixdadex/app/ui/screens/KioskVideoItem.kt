/*
 * Renders one video as a VideoCard: tapping calls watch on the view model, the menu action stores
 * the video in menuVideo, and progress is looked up by video id.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoCard


@Composable
internal fun kioskVideoItem(items: List<Any?>, main: MainViewModel, progressMap: Map<String, Float>, video: Video) {
    /**
     * No entry means 0.
     */
    val progress = progressMap[video.id]
    VideoCard(
        video,
        onClick = { main.watch(video) },
        onMenu = { main.menuVideo.value = video },
        progress = progress ?: 0f
    )
}
