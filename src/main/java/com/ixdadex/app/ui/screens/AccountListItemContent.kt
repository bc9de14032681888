package com.ixdadex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.db.SubscriptionEntity
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.ChannelRow
import com.ixdadex.app.ui.components.VideoRow

/** Linha de um canal inscrito na lista "Seus canais". */
@Composable
internal fun channelItem(sub: SubscriptionEntity, openChannel: (ChannelRef) -> Unit, main: MainViewModel, subscribed: Set<String>) {
        // One ChannelRef is built per composition and shared by both callbacks, so opening and
        // toggling target the same channel.
        val ref = ChannelRef(sub.url, sub.name, sub.avatar, -1)
        // Membership is matched by URL.
        ChannelRow(ref, subscribed.contains(sub.url), {
            openChannel(ref)
        }, { main.toggleSubscribe(ref) })
}

/** Linha de um vídeo das listas da conta (histórico, assistir depois, curtidos). */
@Composable
internal fun accountVideoItem(
    items: List<Video>,
    main: MainViewModel,
    progress: Map<String, Float>,
    video: Video,
) {
        // Keyed on main and video, so each callback keeps its identity across recompositions and
        // is rebuilt only when the row's video changes.
        val watchStable = remember(main, video) { AccountListWatchVideo(main, video) }
        val menuStable = remember(main, video) { AccountListSetMenuVideo(main, video) }
        VideoRow(
            video,
            watchStable,
            menuStable,
            progress = progress[video.id] ?: 0f,
        )
}
