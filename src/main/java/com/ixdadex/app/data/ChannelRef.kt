package com.ixdadex.app.data

/**
 * Counts use -1 for unknown; compactCount, viewsText and subsText turn negatives into an empty
 * string.
 */
data class ChannelRef(
    val url: String,
    val name: String,
    val avatar: String?,
    val subscribers: Long,     // -1 desconhecido
    val videos: Long = -1,     // quantidade de vídeos enviados
    val verified: Boolean = false,
)
