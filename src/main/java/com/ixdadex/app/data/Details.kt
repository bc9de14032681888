/*
 * Pairs a track with its video qualities and best audio stream figures.
 */
package com.ixdadex.app.data

data class Details(
    val track: Track,
    val videoQualities: List<VideoQuality>,
    val bestAudioBytes: Long,
    val bestAudioKbps: Int,
)
