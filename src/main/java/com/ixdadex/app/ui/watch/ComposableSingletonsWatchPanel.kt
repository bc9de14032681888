package com.ixdadex.app.ui.watch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each lambda is held as one shared instance, so every use refers to the same object.
 */
object `ComposableSingletons$WatchPanelKt` {
    internal var lambda_1: @Composable LazyItemScope.() -> Unit = ComposableSingletonsWatchPanel1
    internal var lambda_2: @Composable RowScope.() -> Unit = ComposableSingletonsWatchPanel2
    /**
     * An empty item as tall as the navigation bar inset, keeping list content clear of the system
     * bar.
     */
    internal var lambda_3: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.navigationBarsPadding()) }
}
