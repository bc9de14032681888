/*
 * Builds the row for one subscription video at the given index, passing play, menu and channel
 * actions plus watch progress into VideoCard.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoCard

// itens de vídeo da aba Inscrições
class SubscriptionsScreenItem(
    private val items: List<Video>,
    private val main: MainViewModel,
    private val progressState: State<Map<String, Float>>,
    private val openChannel: (ChannelRef) -> Unit
) {
    @Composable
    fun item(scope: LazyItemScope, index: Int) {
        val video = items[index]
        // Keyed on main and video, so the same action object is reused across recompositions until
        // either changes.
        val onPlay = remember(main, video) { WatchVideoAction(main, video) }
        val onMenu = remember(main, video) { MenuVideoAction(main, video) }

        // Reading State.value here makes this item recompose whenever the progress map changes.
        val progressMap = progressState.value

        // A video missing from the map shows 0f progress.
        val progress = progressMap[video.id] ?: 0f

        // With no channelUrl, onChannel gets null.
        val onChannel = video.channelUrl?.let { channelUrl ->
            remember(openChannel, channelUrl, video) {
                OpenVideoChannelAction(openChannel, channelUrl, video)
            }
        }

        VideoCard(video, onPlay, onMenu, progress = progress, onChannel = onChannel)
    }
}
