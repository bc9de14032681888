package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixdadex.app.ui.components.EmptyState

internal class AccountListEmptyState(private val detail: String) {
    /**
     * The headline is fixed, and only the detail text varies per instance.
     */
    @Composable
    fun invoke(scope: LazyItemScope) { EmptyState("Não carregou da conta", detail) }
}
