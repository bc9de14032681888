package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.db.SubscriptionEntity

internal class YouScreenSubscriptionRow(
    private val subs: State<List<SubscriptionEntity>>,
    private val openChannel: (ChannelRef) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Reading the state here makes the row update when the subscription list changes; an
            // empty list shows an empty row.
            val subList = subs.value
            // Keyed by channel URL so items keep their state when subscriptions reorder; Compose
            // requires unique keys, so two subscriptions with the same URL would throw.
            items(
                subList,
                key = { "yc${it.url}" }
            ) { sub ->
                sub.youScreenSubscriptionItem(openChannel)
            }
        }
    }
}
