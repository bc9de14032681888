package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Subscriptions
import androidx.compose.runtime.State

import com.ixdadex.app.data.db.SubscriptionEntity

internal fun LazyListScope.subscriptionsItem(openList: (String) -> Unit, subs: State<List<SubscriptionEntity>>) {
    item {
        // The subtitle is the number of subscriptions; a click passes the fixed string "channels"
        // to openList.
        Row1(
            Icons.Rounded.Subscriptions, "Seus canais", "${subs.value.size}",
            onClick = {
                openList("channels")
            },
        )
    }
}
