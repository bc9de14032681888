/*
 * Passes the clicked row's channel to the openChannel callback.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.FeedItem

/** Abre o canal da linha clicada. */
internal class OpenChannelItemAction(private val openChannel: (ChannelRef) -> Unit, private val r: FeedItem) : () -> Unit {
    override fun invoke() {
        // Requires r to be a FeedItem.C, or the cast throws.
        openChannel((r as FeedItem.C).channel)
    }
}
