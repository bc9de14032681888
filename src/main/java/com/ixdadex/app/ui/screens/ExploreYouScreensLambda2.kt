package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.db.HistoryEntity
import com.ixdadex.app.ui.MainViewModel

/**
 * Bundles the history list's dependencies for one LazyListScope pass. It keeps the State objects
 * themselves, not snapshots, so loading, error and status are read as they stand when invoked.
 */
internal class ExploreYouScreensLambda2(private val context: android.content.Context, private val onBack: () -> Unit, private val subscribed: androidx.compose.runtime.State<Set<String>>, private val main: MainViewModel, private val openChannel: (ChannelRef) -> Unit, private val items: List<HistoryEntity>, private val loading: androidx.compose.runtime.State<Boolean>, private val videos: androidx.compose.runtime.MutableState<List<Video>>, private val onRetry: () -> Unit, private val error: androidx.compose.runtime.State<Boolean>, private val status: androidx.compose.runtime.State<String>, private val onSelect: (String) -> Unit) : Function1<LazyListScope, Unit> {
    /**
     * Argument order must match exploreYouLambda2's parameter list, with the scope last.
     */
    override fun invoke(scope: LazyListScope) { exploreYouLambda2(context, onBack, subscribed, main, openChannel, items, loading, videos, onRetry, error, status, onSelect, scope) }
}
