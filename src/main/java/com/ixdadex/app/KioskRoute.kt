/*
 * Shows KioskScreen for the id and title taken from the back-stack entry, with a back action that
 * pops the stack.
 */
package com.ixdadex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.screens.KioskScreen

class KioskRoute(
    private val vm: MainViewModel,
    private val pad: PaddingValues,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Null arguments or missing keys give empty strings, so KioskScreen can receive "" for
        // both id and title.
        val id = entry.arguments?.getString("id").orEmpty()
        val title = entry.arguments?.getString("title").orEmpty()
        // Remembered per nav.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        KioskScreen(vm, id, title, pad, onBack)
    }
}
