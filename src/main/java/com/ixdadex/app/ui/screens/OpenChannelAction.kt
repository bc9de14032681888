/*
 * Defers opening a channel: on invoke it builds a ChannelRef from url and the video's channel name
 * and avatar, then hands it to openChannel.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video

internal class OpenChannelAction(
    private val openChannel: (ChannelRef) -> Unit,
    private val url: String,
    private val v: Video,
) : () -> Unit {
    override fun invoke() {
        openChannel(
            ChannelRef(url, v.channel, v.channelAvatar, -1L),
        )
    }
}
