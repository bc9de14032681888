/*
 * Shows the home screen and wires its tab actions. "you" and "shorts" are reached through goTab on
 * the shared nav controller, while search and channel opening come from the caller.
 */
package com.ixdadex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.screens.HomeScreen

class HomeRoute(
    private val vm: MainViewModel,
    private val pad: PaddingValues,
    private val openSearch: () -> Unit,
    private val nav: NavHostController,
    private val openChannel: (ChannelRef) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onYou = remember(nav) { { goTab(nav, "you") } }
        // Stores the chosen video, or null, in vm.pendingShort before calling goTab, replacing any
        // value left there. The lambda is rebuilt only when vm or nav changes.
        val onShorts =
            remember(vm, nav) {
                { video: Video? ->
                    vm.pendingShort.value = video
                    goTab(nav, "shorts")
                }
            }
        HomeScreen(vm, pad, openSearch, onYou, onShorts, openChannel)
    }
}
