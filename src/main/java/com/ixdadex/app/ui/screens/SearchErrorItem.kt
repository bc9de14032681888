/*
 * Shows the search error text e in an EmptyState with a fixed heading.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixdadex.app.ui.components.EmptyState

@Composable
private fun LazyItemScope.SearchErrorItem(e: String) {
    EmptyState("Não deu pra buscar", e)
}
