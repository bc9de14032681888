/*
 * Builds a ChannelRef from the entry's string arguments on each composition. It then shows
 * ChannelScreen with that ref and a back action that pops the back stack.
 */
package com.ixdadex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.screens.ChannelScreen

class ChannelRoute(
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
        // A missing url or name becomes "". A missing or blank avatar, such as "  ", becomes null.
        // The last value is always -1L here.
        val ref = ChannelRef(
            args?.getString("url").orEmpty(),
            args?.getString("name").orEmpty(),
            args?.getString("avatar")?.takeIf { it.isNotBlank() },
            -1L,
        )
        // Remembered per nav, so the callback instance survives recomposition.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        ChannelScreen(vm, ref, pad, onBack)
    }
}
