package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track
import com.ixdadex.app.ui.MainViewModel

/** Library item showing the watch history as a carousel. */
internal class LibraryHistoryCarousel(private val main: MainViewModel, private val history: State<List<Track>>, private val progress: State<Map<String, Float>>) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // Both states are read here, so a change to history or progress recomposes this item.
    TrackCarousel(history.value, progress.value, { main.watch(it) })
  }
}
