package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.FeedItem
import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoCard
import com.ixdadex.app.ui.components.ChannelRow
import com.ixdadex.app.ui.components.PlaylistRow

/**
 * Filtered-out videos still take an item slot but emit nothing.
 */
internal fun LazyListScope.SearchResultItem(
    items: List<FeedItem>,
    words: List<String>,
    main: MainViewModel,
    openChannel: (ChannelRef) -> Unit,
    openPlaylist: (PlaylistRef) -> Unit,
    blocked: Set<String>,
    progress: Map<String, Float>,
    subscribedUrls: Set<String>,
) {
    // The "r" prefix keeps result keys apart from "campo", "filtros" and the "s…"
    // suggestion keys. Result keys must be unique.
    items(items, key = { "r${it.key}" }) { fi ->
        when (fi) {
            is FeedItem.V -> {
                val v = fi.video
                // Filtros de tempo real: aplicados ANTES do card existir.
                // The title is lowercased, but the words are matched as given, so a word with
                // capitals never matches. An empty word matches every title and hides all videos.
                val title = v.title.lowercase()
                // canais bloqueados ficam guardados com o prefixo "c:".
                if (!blocked.contains("c:${v.channelUrl}") &&
                    words.none { title.contains(it) }) {
                    if (!(main.prefs.hideShorts && v.isShort)) {
                        val play: () -> Unit = { main.watch(v) }
                        val menu: () -> Unit = { main.menuVideo.value = v }
                        // Videos with no progress entry show 0f.
                        val prog = progress[v.id]
                        // Without a channel URL, onChannel is null.
                        val open = v.channelUrl?.let { url -> { openChannel(ChannelRef(url, v.channel, v.channelAvatar, -1L)) } }
                        VideoCard(
                            v, play, menu, progress = prog ?: 0f, onChannel = open,
                        )
                    }
                }
            }
            is FeedItem.C -> {
                val subscribed = fi.channel.url in subscribedUrls
                val openChan: () -> Unit = OpenChannelItemAction(openChannel, fi)
                val toggleSubscribe: () -> Unit = ToggleChannelSubscribeAction(main, fi)
                ChannelRow(fi.channel, subscribed, openChan, toggleSubscribe)
            }
            is FeedItem.P -> PlaylistRow(fi.playlist, OpenPlaylistItemAction(openPlaylist, fi))
        }
    }
}
