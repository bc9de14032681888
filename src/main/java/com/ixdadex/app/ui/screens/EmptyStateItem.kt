package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ixdadex.app.ui.components.EmptyState

/** Item do LazyColumn que mostra o erro de carregamento da playlist. */
internal class EmptyStateItem(private val message: String) {
    @Composable
    fun LazyItemScope.invoke() {
        // The title is fixed; only the message varies.
        EmptyState("Não carregou", message)
    }
}
