package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

/**
 * Holds the screen's state holders rather than their current values, so the list-building body
 * reads fresh state each time it runs.
 */
internal class ExploreYouScreensLambda17(private val query: String, private val onBack: () -> Unit, private val selected: androidx.compose.runtime.MutableState<String>, private val pending: androidx.compose.runtime.MutableState<String>, private val videos: androidx.compose.runtime.MutableState<List<Video>>, private val main: MainViewModel, private val subscribed: androidx.compose.runtime.State<Set<String>>) : Function1<LazyListScope, Unit> {
    /**
     * Only forwards to exploreYouLambda17, with the scope as the last argument.
     */
    override fun invoke(scope: LazyListScope) { exploreYouLambda17(query, onBack, selected, pending, videos, main, subscribed, scope) }
}
