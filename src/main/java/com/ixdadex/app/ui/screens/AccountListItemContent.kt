package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.ChannelRow

internal class AccountListItemContent(private val items: List<com.ixdadex.app.data.db.SubscriptionEntity>, private val openChannel: (ChannelRef) -> Unit, private val main: MainViewModel, private val subscribed: androidx.compose.runtime.State<Set<String>>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) { items.get(index).let {
        // One ChannelRef is built per composition and shared by both callbacks, so opening and
        // toggling target the same channel.
        val ref = ChannelRef(it.url, it.name, it.avatar, -1)
        // Reading subscribed.value here recomposes the row when the set changes, and membership is
        // matched by URL.
        ChannelRow(ref, subscribed.value.contains(it.url), {
            openChannel(ref)
        }, { main.toggleSubscribe(ref) })
    } }
}
