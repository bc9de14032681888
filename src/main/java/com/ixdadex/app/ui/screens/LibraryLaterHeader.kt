package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track

/** Header of a library section; offers "see all" (opens [key]) only when the list has entries. */
@Composable
internal fun LibraryRow(title: String, key: String, tracks: List<Track>, openList: (String) -> Unit) {
    // A null action hides "see all", so an empty list offers nothing to open.
    val action = if (tracks.isNotEmpty()) "Ver tudo" else null
    Header(title, action, { openList(key) })
  }
