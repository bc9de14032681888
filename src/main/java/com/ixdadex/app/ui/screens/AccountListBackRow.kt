package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AccountListBackRow(private val onBack: () -> Unit) {
    /**
     * The scope is unused, and the title is fixed whatever the list holds.
     */
    @Composable
    fun invoke(scope: LazyItemScope) { BackRow("Seus canais", onBack) }
}
