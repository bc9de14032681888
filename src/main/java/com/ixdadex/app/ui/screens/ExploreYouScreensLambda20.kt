package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

/**
 * Keeps the videos MutableState rather than its list, so each invocation sees the current list.
 */
internal class ExploreYouScreensLambda20(private val onOpen: (Video) -> Unit, private val content: (Video, String) -> Unit, private val videos: androidx.compose.runtime.MutableState<List<Video>>, private val main: MainViewModel, private val subscribed: androidx.compose.runtime.State<Set<String>>) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) { exploreYouLambda20(onOpen, content, videos, main, subscribed, scope) }
}
