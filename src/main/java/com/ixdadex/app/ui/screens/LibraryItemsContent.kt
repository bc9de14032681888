/*
 * Renders one subscribed channel as a full-width tappable row (avatar, gap, then name) and hands a
 * tap to the caller's openChannel callback.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.db.SubscriptionEntity
import com.ixdadex.app.ui.components.Avatar

/** Row for one subscribed channel; clicking it opens the channel. */
@Composable
internal fun LibrarySubscriptionRow(s: SubscriptionEntity, openChannel: (ChannelRef) -> Unit) {
    // Clickable comes before padding, so the padded margin is also tappable; the reference carries
    // the stored url, name and avatar plus a fixed -1L.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = {
        openChannel(ChannelRef(s.url, s.name, s.avatar, -1L))
      }).padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Avatar(s.avatar, 40.dp)
      Spacer(Modifier.width(14.dp))
      // Weight(1f) gives the name the width left after avatar and spacer, so long names stay on
      // one line and end in an ellipsis.
      Text(text = s.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
  }
