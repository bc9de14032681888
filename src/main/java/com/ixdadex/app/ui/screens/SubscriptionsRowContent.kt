/*
 * Shows a horizontal row of subscribed channels, where tapping one opens it, and then a fixed row
 * of three filter chips. The chip selection is not kept here: selected comes in from the caller
 * and taps go back out through onSelect, so the highlight moves only when the caller passes a new
 * selected. Each channel tap builds its ChannelRef from the subscription's url, name and avatar,
 * with the same -1L fourth value that OpenChannelAction passes.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.db.SubscriptionEntity
import com.ixdadex.app.ui.components.Avatar
import com.ixdadex.app.ui.components.ChipRow

/**
 * Shows the subscribed channels row, then filter chips; selected is the chosen index.
 */
@Composable
internal fun SubscriptionsFilter(
    subs: List<SubscriptionEntity>,
    openChannel: (ChannelRef) -> Unit,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
        // The row, spacer and chips have no wrapper of their own, so the caller's layout decides
        // how they stack.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Items are keyed by subscription url, so urls must be unique within subs, since
            // Compose rejects duplicate keys. Every item gets a null content type through
            // NullItemKey, so all items share one type.
            items(
                subs.size,
                key = ItemKeyFunction(SubscriptionEntity::url, subs),
                contentType = ItemContentTypeFunction(NullItemKey, subs),
                itemContent = { index ->
                    val entity = subs[index]
                    Column(
                        modifier = Modifier
                            .width(64.dp)
                            .clickable { openChannel(ChannelRef(entity.url, entity.name, entity.avatar, -1L)) },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Avatar(entity.avatar, 56.dp)
                        Text(
                            entity.name,
                            modifier = Modifier.padding(top = 4.dp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            )
        }
        Spacer(Modifier.height(12.dp))
        // List order fixes the indices that selected and onSelect carry: 0 is Tudo, 1 is Não
        // assistidos and 2 is Ao vivo.
        val list = listOf("Tudo", "Não assistidos", "Ao vivo")
        // Picking a chip hands its index to onSelect.
        ChipRow(list, selected, onSelect, modifier = Modifier.padding(bottom = 10.dp))
    }
