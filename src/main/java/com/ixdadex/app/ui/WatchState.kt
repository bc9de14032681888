/*
 * Holds one immutable snapshot of a watch screen's id, preview, details, votes, loading flag and
 * error.
 */
package com.ixdadex.app.ui

import com.ixdadex.app.data.Video
import com.ixdadex.app.data.Votes
import com.ixdadex.app.data.WatchInfo

/**
 * All fields default to null or false, so WatchState() is an empty state.
 */
data class WatchState(
    val id: String? = null,
    val preview: Video? = null,
    val info: WatchInfo? = null,
    val votes: Votes? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
