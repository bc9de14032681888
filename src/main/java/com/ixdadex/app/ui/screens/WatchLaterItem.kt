/*
 * Draws the "Assistir depois" icon row; a click only forwards the key "later" to openList, so what
 * that key opens is left to the caller.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WatchLater
import androidx.compose.runtime.Composable

// Linha "Assistir depois" (wrapper --- encaminha ao openList)
@Composable
internal fun youScreenWatchLater(
    openList: (String) -> Unit
) {
                    IconRow(Icons.Rounded.WatchLater, "Assistir depois", onClick = { openList("later") })
        }
