package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PlaylistHeader(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke(header: LazyItemScope) {
        // Fixed title with no trailing action, unlike the history header.
        kotlin.with(header) { BackBar("Playlist", onBack) }
    }
}
