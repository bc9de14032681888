package com.ixdadex.app.data

import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler

/** Página de um canal: topo + primeira página de vídeos + cursor da seguinte. */
data class ChannelPage(
    val ref: ChannelRef,
    val banner: String?,
    val description: String,
    val videos: List<Video>,
    /** Cursor da próxima página de vídeos. */
    val next: Page?,
    /** Handler da aba de vídeos. */
    val tab: ListLinkHandler?,
)
