/*
 * Builds a PlaylistRef from the entry's string arguments on each composition. It then shows
 * PlaylistScreen with that ref and a back action that pops the stack.
 */
package com.ixdadex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.screens.PlaylistScreen

class PlaylistRoute(
    private val vm: MainViewModel,
    private val pad: PaddingValues,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val args = entry.arguments
        // A missing url, title or uploader becomes "". A missing or blank thumb becomes null. The
        // last value is always 0L.
        val ref = PlaylistRef(
            args?.getString("url").orEmpty(),
            args?.getString("title").orEmpty(),
            args?.getString("uploader").orEmpty(),
            args?.getString("thumb")?.takeIf { it.isNotBlank() },
            0L,
        )
        // Remembered per nav, so recompositions reuse one callback.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        PlaylistScreen(vm, ref, pad, onBack)
    }
}
