package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoRow

private class AccountListItemContent(
    private val items: List<Video>,
    private val main: MainViewModel,
    private val progress: State<Map<String, Float>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        // Keyed on main and video, so each callback keeps its identity across recompositions and
        // is rebuilt only when the row's video changes.
        val toggleWatchStable = remember(main, video) { { main.toggleWatchLater(video) } }
        val removeHistoryStable = remember(main, video) { { main.removeFromHistory(video) } }
        VideoRow(
            video = video,
            onToggleWatchLater = toggleWatchStable,
            onRemoveFromHistory = removeHistoryStable,
            progressFraction = progress.value[video.id] ?: 0f,
        )
    }
}
