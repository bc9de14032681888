/*
 * Renders the "Seus canais" row of the You screen, using the subscription count as its subtitle.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Subscriptions
import androidx.compose.runtime.State

import com.ixdadex.app.data.db.SubscriptionEntity

@Composable
internal fun youScreenChannels(openList: (String) -> Unit, subs: List<SubscriptionEntity>) {
        // Tapping asks openList for the "channels" list; an empty list shows "0".
        IconRow(
            Icons.Rounded.Subscriptions, "Seus canais", "${subs.size}",
            onClick = {
                openList("channels")
            },
        )
    }
