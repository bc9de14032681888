/*
 * Renders a load failure as an EmptyState with a fixed title and the given error string as its
 * body.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixdadex.app.ui.components.EmptyState


@Composable
internal fun kioskErrorMessage(error: String) {
    EmptyState(
        title = "Não carregou",
        body = error
    )
}
