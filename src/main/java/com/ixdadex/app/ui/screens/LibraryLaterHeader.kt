package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track

/** Header of the "watch later" section; offers "see all" only when the list has entries. */
internal class LibraryLaterHeader(private val openList: Function1<String, Unit>, private val later: State<List<Track>>) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // A null action hides "see all", so an empty list offers nothing to open.
    val action = if (later.value.isNotEmpty()) "Ver tudo" else null
    Header("Assistir depois", action, { openList.invoke("later") })
  }
}
