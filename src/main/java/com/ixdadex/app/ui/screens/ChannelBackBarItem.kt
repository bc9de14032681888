package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import com.ixdadex.app.data.ChannelRef

/** Regular (non-sticky) item holding the back bar. */
internal fun LazyListScope.channelBackBarItem(head: ChannelRef, onBack: () -> Unit) {
    // The bar title always comes from head.name. The bar scrolls off with the content.
    item { BackBar(head.name, onBack) }
}
