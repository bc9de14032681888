package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track
import com.ixdadex.app.ui.MainViewModel

/** Library item showing the liked videos (favorites) as a carousel. */
@Composable
internal fun LibraryFavorites(main: MainViewModel, favorites: List<Track>, progress: Map<String, Float>) {
    // Tapping a track calls main.watch, just as the history carousel does.
    TrackCarousel(favorites, progress, { main.watch(it) })
  }
