package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track

/** Header of a library section; offers "see all" (opens [key]) only when the list has entries. */
@Composable
internal fun LibraryRow(title: String, key: String, later: List<Track>, openList: Function1<String, Unit>) {
    // A null action hides "see all", so an empty list offers nothing to open.
    val action = if (later.isNotEmpty()) "Ver tudo" else null
    Header(title, action, { openList.invoke(key) })
  }
