package com.ixdadex.app.ui.screens

import androidx.compose.runtime.Composable

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoCard

/** Card de um vídeo numa lista de tela: toca no toque, menu no botão, canal pelo avatar. */
@Composable
internal fun VideoRow(
    video: Video,
    main: MainViewModel,
    progress: Map<String, Float>,
    openChannel: ((ChannelRef) -> Unit)? = null,
) {
        VideoCard(
            video, { main.watch(video) }, { main.menuVideo.value = video },
            progress = progress[video.id] ?: 0f,
            onChannel = if (openChannel == null) null else video.channelUrl?.let { url ->
                { openChannel(ChannelRef(url, video.channel, video.channelAvatar, -1L)) }
            },
        )
}
