/*
 * Shows the empty-list placeholder, with the nothing-watched text for kind "history" and the
 * nothing-saved text for any other kind.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixdadex.app.ui.components.EmptyState

@Composable
internal fun LocalListEmpty(kind: String) {
            EmptyState(
                "Vazio",
                if (kind == "history") "Nada assistido ainda." else "Nada salvo ainda."
            )
        }
