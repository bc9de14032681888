package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AccountListBackTitle(private val kind: String, private val onBack: () -> Unit) {
    /**
     * Any kind other than "history" or "later", including an unknown one, gets the liked-videos
     * title.
     */
    @Composable
    fun invoke(scope: LazyItemScope) { BackRow(if (kind == "history") "Histórico" else if (kind == "later") "Assistir depois" else "Vídeos curtidos", onBack) }
}
