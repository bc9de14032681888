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

@Composable
internal fun youScreenChannelRow(
    subs: List<SubscriptionEntity>,
    openChannel: (ChannelRef) -> Unit,
) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // An empty list shows an empty row.
            // Keyed by channel URL so items keep their state when subscriptions reorder; Compose
            // requires unique keys, so two subscriptions with the same URL would throw.
            items(
                subs,
                key = { "yc${it.url}" }
            ) { sub ->
                sub.youScreenSubscriptionItem(openChannel)
            }
        }
    }
