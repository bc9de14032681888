package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoCard

private class VideoItem(
    private val video: Video,
    private val main: MainViewModel,
    private val progress: State<Map<String, Float>>,
    private val openChannel: (ChannelRef) -> Unit,
) {
    @Composable operator fun LazyItemScope.invoke() {
        VideoCard(
            video, { main.watch(video) }, { main.menuVideo.value = video },
            progress = progress.value[video.id] ?: 0f,
            onChannel = video.channelUrl?.let { url ->
                { openChannel(ChannelRef(url, video.channel, video.channelAvatar, -1L)) }
            },
        )
    }
}
