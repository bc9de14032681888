package com.ixdadex.app.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoRow

private class WatchDetailsItemContent(
    private val items: List<Any>,
    private val main: MainViewModel,
    private val progress: State<Map<String, Float>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // Every item must be a Video; any other type throws ClassCastException.
        val video = items[index] as Video
        // Keyed on main and video, so the callback is reused across recompositions.
        val onPlay = remember(main, video) { WatchDetailsPlayAction(main, video) as () -> Unit }
        val onQueue = remember(main, video) { WatchDetailsQueueAction(main, video) as () -> Unit }
        // Videos missing from the progress map show 0f.
        VideoRow(
            video = video,
            onClick = onPlay,
            onQueue = onQueue,
            progress = progress.value[video.id] ?: 0f
        )

    }

}
