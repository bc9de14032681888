package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track
import com.ixdadex.app.ui.MainViewModel

/** Library item showing the "watch later" list as a carousel. */
internal class LibraryLaterCarousel(private val main: MainViewModel, private val later: State<List<Track>>, private val progress: State<Map<String, Float>>) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // Tapping a track calls main.watch, just as the history carousel does.
    TrackCarousel(later.value, progress.value, { main.watch(it) })
  }
}
