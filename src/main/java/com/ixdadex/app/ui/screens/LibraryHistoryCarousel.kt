package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track
import com.ixdadex.app.ui.MainViewModel

/** Library item showing the watch history as a carousel. */
@Composable
internal fun LibraryHistory(main: MainViewModel, history: List<Track>, progress: Map<String, Float>) {
    // Both states are read here, so a change to history or progress recomposes this item.
    TrackCarousel(history, progress, { main.watch(it) })
  }
