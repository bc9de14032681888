package com.ixdadex.app.data

/** Uma playlist do site (como ChannelRef para canais). count = -1 desconhecido. */
data class PlaylistRef(
    val url: String,
    val title: String,
    val uploader: String,
    val thumb: String?,
    val count: Long,
)
