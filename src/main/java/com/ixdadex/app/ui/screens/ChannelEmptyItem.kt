package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import com.ixdadex.app.ui.components.EmptyState

/** Shown when the channel failed to load. */
internal fun LazyListScope.channelEmpty(emptyMessage: String) {
    // The title text is fixed. Only the body message varies with the failure.
    item { EmptyState("Não carregou", emptyMessage) }
}
