/*
 * Holds one video's listing metadata and turns it into a Track carrying its watch URL.
 */
package com.ixdadex.app.data

data class Video(
    val id: String,
    val title: String,
    val channel: String,
    val channelUrl: String?,
    val channelAvatar: String?,
    val durationSec: Long,
    val views: Long,
    val uploadedText: String?,
    val uploadedAt: Long?,
    val thumb: String?,
    val isLive: Boolean = false,
    val isShort: Boolean = false,
    val verified: Boolean = false
) {
    /**
     * Computed from id on each access and left out of equals, since it sits outside the
     * constructor.
     */
    val url get() = "https://www.youtube.com/watch?v=$id"
    fun toTrack() = Track(id, url, title, channel, durationSec, thumb)
}
