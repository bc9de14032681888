/*
 * Groups one video's details with counts, chapters, subtitles, related videos, available heights
 * and an optional HLS address.
 */
package com.ixdadex.app.data

data class WatchInfo(
    val video: Video,
    val description: String,
    val likes: Long,
    val subscribers: Long,
    val chapters: List<Chapter>,
    val subtitles: List<SubtitleTrack>,
    val related: List<Video>,
    val qualities: List<Int>, // available video heights
    val hlsUrl: String?,
    val category: String,
)
