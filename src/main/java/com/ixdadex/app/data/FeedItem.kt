/*
 * Wraps videos, channels and playlists in one feed type whose key prefixes the item's ID or URL
 * with a type letter.
 */
package com.ixdadex.app.data

sealed interface FeedItem {
    val key: String
    data class V(val video: Video) : FeedItem { override val key get() = "v${video.id}" }
    data class C(val channel: ChannelRef) : FeedItem { override val key get() = "c${channel.url}" }
    data class P(val playlist: PlaylistRef) : FeedItem { override val key get() = "p${playlist.url}" }
}
