package com.ixdadex.app.ui

import com.ixdadex.app.data.Track

/**
 * fromShare is false unless a caller sets it explicitly. preferVideo opens the sheet on video
 * (a shared link with no YouTube id).
 */
data class DownloadRequest(
    val tracks: List<Track>,
    val title: String,
    val fromShare: Boolean = false,
    val preferVideo: Boolean = false,
)
