/*
 * Passes the clicked row's playlist to the openPlaylist callback.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.FeedItem
import com.ixdadex.app.data.PlaylistRef

/** Abre a playlist da linha clicada. */
internal class OpenPlaylistItemAction(private val openPlaylist: (PlaylistRef) -> Unit, private val r: FeedItem) : () -> Unit {
    override fun invoke() {
        // Requires r to be a FeedItem.P, or the cast throws.
        openPlaylist((r as FeedItem.P).playlist)
    }
}
