package com.ixdadex.app.ui.watch

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixdadex.app.data.Chapter
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.WatchInfo
import com.ixdadex.app.ui.MainViewModel

/**
 * Builds the watch panel's list content. Every call forwards the captured values and state
 * holders, unchanged, to watchPanelContent, with the list scope last.
 */
class WatchPanelLazyListLambda(
    private val `$info`: WatchInfo,
    private val `$chapters`: List<Chapter>,
    private val `$whichTab$delegate`: MutableState<WatchTab>,
    private val `$video`: Video,
    private val `$onClick`: (Video) -> Unit,
    private val `$model`: MainViewModel,
    private val `$isFav$delegate`: State<Boolean>,
    private val `$favCount$delegate`: State<Int>,
    private val `$isLiked$delegate`: State<Boolean>,
    private val `$isDisliked$delegate`: State<Boolean>,
    private val `$userChannelPicks$delegate`: State<Set<String>>,
    private val `$context`: Context,
    private val `$onAccount`: () -> Unit,
    private val `$billingKnown$delegate`: State<Boolean>,
    private val `$autoplay$delegate`: State<Boolean>,
    private val `$queue$delegate`: MutableState<List<Video>>,
    private val `$shareCount$delegate`: State<Int?>
) : Function1<LazyListScope, Unit> {
    public override fun invoke(scope: LazyListScope) {
        val listScope = scope
        // Arguments are positional and must follow watchPanelContent's parameter order. Five of
        // them are State<Boolean> holders, so swapping two would still compile.
        watchPanelContent(
            `$info`,
            `$chapters`,
            `$whichTab$delegate`,
            `$video`,
            `$onClick`,
            `$model`,
            `$isFav$delegate`,
            `$favCount$delegate`,
            `$isLiked$delegate`,
            `$isDisliked$delegate`,
            `$userChannelPicks$delegate`,
            `$context`,
            `$onAccount`,
            `$billingKnown$delegate`,
            `$autoplay$delegate`,
            `$queue$delegate`,
            `$shareCount$delegate`,
            listScope,
        )
    }
}
