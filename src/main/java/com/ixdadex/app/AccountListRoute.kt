/*
 * Shows the account list destination. It reads the list kind from the back-stack entry and passes
 * it, with a back action and the channel opener, to AccountListScreen.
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
import com.ixdadex.app.ui.screens.AccountListScreen

class AccountListRoute(
    private val vm: MainViewModel,
    private val pad: PaddingValues,
    private val nav: NavHostController,
    private val openChannel: (ChannelRef) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Null arguments or a missing "kind" key both yield "history". Any other string is passed
        // through as is.
        val kind = entry.arguments?.getString("kind") ?: "history"
        // Remembered per nav, so recompositions reuse one back callback.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        AccountListScreen(
            vm,
            kind,
            pad,
            onBack,
            openChannel,
        )
    }
}
