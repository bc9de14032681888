/*
 * Draws one subscription as a narrow, tappable column with its avatar above its name. Tapping runs
 * a remembered ChannelClickAction, which opens the channel built from this subscription's stored
 * data.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.db.SubscriptionEntity
import com.ixdadex.app.ui.components.Avatar

@Composable
internal fun SubscriptionEntity.youScreenSubscriptionItem(openChannel: (ChannelRef) -> Unit) {
        val s = this
        // Keyed on both the callback and the subscription, so the same handler instance is reused
        // across recompositions until either one changes.
        val click = remember(openChannel, s) {
            ChannelClickAction(
                openChannel = openChannel,
                subscription = s,
            )
        }
        Column(
            Modifier.width(66.dp).clickable(onClick = click),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(s.avatar, 56.dp)
            // Kept to one ellipsized line because the column is fixed at 66 dp wide.
            Text(
                s.name,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
