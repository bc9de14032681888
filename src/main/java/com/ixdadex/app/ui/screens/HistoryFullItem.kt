/*
 * Draws one icon row labeled "Histórico completo"; clicking it only calls openList with the key
 * "history", so what opens is left to the caller.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.Composable

// Linha "Histórico completo" (lista inteira)
@Composable
internal fun youScreenFullHistory(
    openList: (String) -> Unit
) {
                    IconRow(Icons.Rounded.History, "Histórico completo", onClick = { openList("history") })
        }
