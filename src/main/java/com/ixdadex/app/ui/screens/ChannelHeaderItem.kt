/*
 * Lays out a channel's header as sibling rows with no wrapping container, so they stack inside
 * whatever parent calls it. The rows are an avatar and name block, a subscribe button beside an
 * optional play-all pill, an expandable description, and a "Vídeos" section title. Subscription
 * state is looked up in the passed set by the channel's url. Subscribe and play-all taps go to
 * MainViewModel, so the only state the header keeps is the description's expanded flag.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixdadex.app.data.ChannelPage
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.subsText
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Avatar
import com.ixdadex.app.ui.components.SubscribeButton
import com.ixdadex.app.ui.components.TextoLinha
import com.ixdadex.app.ui.theme.Cores

/**
 * Emits the channel header rows directly into the calling lazy item.
 */
@Composable
internal fun ChannelHeader(
    head: ChannelRef,
    main: MainViewModel,
    videos: List<Video>,
    subscribed: Set<String>,
    page: ChannelPage?,
) {
    // Cabeçalho do canal: avatar + nome + nº de inscritos.
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(head.avatar, 72.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives this column the width left after the 72dp avatar and 14dp spacer, so
        // long names wrap instead of pushing the avatar off-screen.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets the name take only its own width, which keeps the
                // verified icon right beside it, yet lets it shrink and ellipsize after two lines
                // when it would crowd the icon out.
                Text(
                    head.name,
                    Modifier.weight(1f, fill = false),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.headlineSmall,
                )
                if (head.verified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Rounded.CheckCircle,
                        "Verificado",
                        Modifier.size(16.dp),
                        tint = Cores.TextoFraco,
                    )
                }
            }
            // A negative count hides the subscriber line entirely, while zero is still shown.
            if (head.subscribers >= 0) {
                Text(
                    subsText(head.subscribers),
                    color = Cores.TextoFraco,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    // Inscrever-se + Assistir tudo
    val isSubscribed = head.url in subscribed
    // Top alignment keeps both buttons level at their top edges if their heights differ.
    Row(
        Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons weigh 1f, so they split the row equally; when play-all is hidden, the
        // subscribe button takes the full width.
        SubscribeButton(
            subscribed = isSubscribed,
            onClick = { main.toggleSubscribe(head) },
            modifier = Modifier.weight(1f),
        )
        // The tap sends the list through main.visible before playAll, so what plays is whatever
        // that returns, not necessarily every video passed in.
        if (videos.isNotEmpty()) {
            // RoundedCornerShape(50) means 50 percent corners, giving a pill. Clip comes before
            // background and clickable so the fill and ripple follow the shape. Padding comes
            // after clickable so the padded area is also tappable.
            Row(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(Cores.Superficie2)
                    .clickable { main.playAll(main.visible(videos)) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.PlayArrow,
                    null,
                    Modifier.size(18.dp),
                )
                Spacer(Modifier.width(4.dp))
                TextoLinha(
                    "Assistir tudo",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
    // Descrição — expansível
    page?.description?.takeIf { it.isNotBlank() }?.let { desc ->
        var expanded by remember { mutableStateOf(false) }
        // expanded is remembered inside the let block, so it resets when the description turns
        // blank and later returns. Each tap switches between two lines and no limit.
        Text(
            desc,
            modifier = Modifier
                .clickable { expanded = !expanded }
                .padding(16.dp),
            color = Cores.TextoFraco,
            maxLines = if (expanded) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // The section title is always shown, even when there are no videos.
    Text(
        "Vídeos",
        Modifier.padding(start = 16.dp, top = 8.dp, bottom = 10.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}
