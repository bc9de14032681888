/*
 * Builds a channel reference from the given url and the video's channel and channelAvatar fields,
 * then passes it to openChannel.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video

/** Abre o canal do vídeo. */
internal class OpenVideoChannelAction(
    private val openChannel: (ChannelRef) -> Unit,
    private val url: String,
    private val v: Video,
) : () -> Unit {
    override fun invoke() {
        openChannel(ChannelRef(url, v.channel, v.channelAvatar, -1))
    }
}
