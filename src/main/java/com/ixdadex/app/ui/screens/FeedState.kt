package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video
import org.schabi.newpipe.extractor.Page

/**
 * Defaults give an empty, idle feed with no next page or error.
 */
data class FeedState(
    val videos: List<Video> = emptyList(),
    val next: Page? = null,
    val cont: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
) {
    /** Mais uma página a caminho sob a lista já mostrada. */
    val loadingMore: Boolean get() = loading && videos.isNotEmpty()
}
