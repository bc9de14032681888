/*
 * Draws the "Vídeos curtidos" icon row; a click only forwards the key "liked" to openList, so what
 * that key opens is left to the caller.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.runtime.Composable

// Linha "Vídeos curtidos" (wrapper --- encaminha ao openList)
@Composable
internal fun youScreenLiked(
    openList: (String) -> Unit
) {
                    IconRow(Icons.Rounded.ThumbUp, "Vídeos curtidos", onClick = { openList("liked") })
        }
