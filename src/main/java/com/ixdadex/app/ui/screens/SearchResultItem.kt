package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State

import com.ixdadex.app.data.FeedItem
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
    openChannel: (String) -> Unit,
    openPlaylist: (FeedItem.P) -> Unit,
    blockedDelegate: State<Set<String>>,
    progressDelegate: State<Map<String, Float>>,
    subscribedDelegate: State<Set<String>>,
) {
    items(items) { fi ->
        when (fi) {
            is FeedItem.V -> {
                val v = fi.video
                // Filtros de tempo real: aplicados ANTES do card existir.
                val blocked = blockedDelegate.value
                // The title is lowercased, but the words are matched as given, so a word with
                // capitals never matches. An empty word matches every title and hides all videos.
                val title = v.title.lowercase()
                // canais bloqueados ficam guardados com o prefixo "c:".
                if (!blocked.contains("c:${v.channelUrl}") &&
                    words.none { title.contains(it) }) {
                    if (!(main.prefs.hideShorts && v.isShort)) {
                        val play: () -> Unit = { main.play(v) }
                        val hist: () -> Unit = { main.addToHistory(v) }
                        // Videos with no progress entry show 0f.
                        val prog = progressDelegate.value[v.id]
                        // Without a channel URL, onChannel is null.
                        val open = v.channelUrl?.let { url -> { openChannel(url) } }
                        VideoCard(
                            v, play, hist, progress = prog ?: 0f, onChannel = open,
                        )
                    }
                }
            }
            is FeedItem.C -> {
                val subscribed = fi.channel.url in subscribedDelegate.value
                val openChan: () -> Unit = { openChannel(fi.channel.url) }
                val more: () -> Unit = { main.toggleSubscription(fi.channel) }
                ChannelRow(fi.channel, subscribed, openChan, more)
            }
            is FeedItem.P -> PlaylistRow(fi.playlist, { openPlaylist(fi) })
        }
    }
}
