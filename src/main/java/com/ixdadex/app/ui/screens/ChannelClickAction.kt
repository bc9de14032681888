/*
 * Wraps a channel-open callback and one subscription as a zero-argument function, so a click
 * handler can be built once and compared by value.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.db.SubscriptionEntity

internal data class ChannelClickAction(
    val openChannel: (ChannelRef) -> Unit,
    val subscription: SubscriptionEntity,
) : () -> Unit {
    override fun invoke() {
        openChannel(
            ChannelRef(
                subscription.url,
                subscription.name,
                subscription.avatar,
                -1L,
            ),
        )
    }
}
