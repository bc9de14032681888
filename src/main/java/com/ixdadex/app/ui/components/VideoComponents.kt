/*
 * Builds the app's reusable Compose pieces for video lists: 16:9 thumbnails with a duration or
 * live badge and a watch-progress bar, round avatars, video cards and rows, channel and playlist
 * rows, a subscribe button, a chip strip, pills, square artwork and an empty-list notice. Every
 * image slot sends a crossfading Coil request through SubcomposeAsyncImage and shows an icon
 * instead when the url is null. Views, age, subscriber and duration text come from the data
 * helpers, and metaLine joins the non-blank pieces with " · ". Callers own all state and
 * callbacks; these functions only draw and wire up taps and long presses. The file-wide opt-in
 * covers the experimental foundation APIs, such as combinedClickable, for every function below.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.ixdadex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.SmartDisplay
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.agoText
import com.ixdadex.app.data.formatDuration
import com.ixdadex.app.data.subsText
import com.ixdadex.app.data.viewsText
import com.ixdadex.app.ui.theme.Cores

/** Thumb 16:9 com badge de duração e barra de progresso. */
@Composable
fun Thumb(
    url: String?,
    modifier: Modifier = Modifier,
    durationSec: Long = 0,
    isLive: Boolean = false,
    progress: Float = 0f,
    shape: RoundedCornerShape = RoundedCornerShape(12.dp),
    small: Boolean = false,
    aspect: Float = 16f / 9f,
) {
    // aspectRatio derives the height from the width the caller gives, so a 320dp-wide thumb at the
    // default 16/9 is 180dp tall. Clipping before the background makes the surface color follow
    // the rounded corners.
    Box(
        modifier
            .aspectRatio(aspect)
            .clip(shape)
            .background(Cores.Superficie2),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null url skips the request and shows the placeholder icon. A failed load shows the
        // same icon through the error slot, so both cases look alike.
        if (url != null) {
            val context = LocalContext.current
            val request = ImageRequest.Builder(context).data(url).crossfade(true).build()
            // Crop fills the whole box, cutting the image edges when its own ratio differs from
            // aspect.
            SubcomposeAsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                error = {
                    Icon(
                        Icons.Rounded.SmartDisplay,
                        contentDescription = null,
                        tint = Cores.TextoApagado,
                        modifier = Modifier.align(Alignment.Center),
                    )
                },
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                Icons.Rounded.SmartDisplay,
                contentDescription = null,
                tint = Cores.TextoApagado,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // Live wins over duration: a live item with durationSec 300 shows "AO VIVO", not a time. A
        // duration of zero or less on a non-live item gives no badge at all.
        val badge = when {
            isLive -> "AO VIVO"
            durationSec > 0 -> formatDuration(durationSec)
            else -> null
        }
        // The badge sits at the bottom-right corner. When progress is above zero, its bottom
        // padding grows from 6dp to 9dp so it clears the 3dp bar. The outer padding places it,
        // clip and background make the rounded chip, and the inner padding spaces the text.
        if (badge != null) {
            Text(
                badge,
                color = Color.White,
                fontSize = if (small) 10.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 6.dp, bottom = if (progress > 0f) 9.dp else 6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (isLive) Cores.Acento else Color.Black.copy(alpha = 0.78f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
        // A progress of 0.02 or less draws no bar, so a barely started video shows none. The
        // translucent full-width track is drawn first, and the accent fill is drawn over it
        // because later children paint on top.
        if (progress > 0.02f) {
            Box(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp)
                    .background(Color.White.copy(alpha = 0.35f))
            )
            // fillMaxWidth takes a fraction of the width, so 0.5 fills half. coerceIn caps
            // out-of-range values, so 1.4 draws a full bar instead of overflowing.
            Box(
                Modifier.align(Alignment.BottomStart).fillMaxWidth(progress.coerceIn(0f, 1f))
                    .height(3.dp).background(Cores.Acento)
            )
        }
    }
}

/**
 * Draws a round avatar at the given size, with the image cropped into the circle. Without a url it
 * shows a Person icon at 60% of the size, so a 36dp avatar gets a 21.6dp icon.
 */
@Composable
fun Avatar(url: String?, size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(Cores.Superficie2),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            val context = LocalContext.current
            val request = ImageRequest.Builder(context).data(url).crossfade(true).build()
            SubcomposeAsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                Icons.Rounded.Person,
                contentDescription = null,
                modifier = Modifier.size(size * 0.6f),
                tint = Cores.TextoApagado,
            )
        }
    }
}

/** Linha de canal + views + idade. */
fun metaLine(v: Video, withChannel: Boolean = true): String =
    listOf(
        if (withChannel) v.channel else "",
        viewsText(v.views, v.isLive),
        if (!v.isLive) agoText(v.uploadedAt, v.uploadedText) else "",
    ).filter { !it.isBlank() }.joinToString(" · ")

/** Card vertical de vídeo: thumb grande + avatar + título + metadados. */
@Composable
fun VideoCard(
    v: Video,
    onClick: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
    progress: Float = 0f,
    onChannel: (() -> Unit)? = null,
) {
    // A tap calls onClick, and a long press calls onMenu, the same callback as the dots button.
    // The bottom padding comes after the click modifier, so the 18dp gap below the card is part of
    // its touch area.
    Column(
        modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = onMenu, onClick = onClick)
            .padding(bottom = 18.dp),
    ) {
        // The thumbnail is inset 12dp on each side. progress passes straight through to the
        // thumb's bar.
        Thumb(
            v.thumb,
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            durationSec = v.durationSec,
            isLive = v.isLive,
            progress = progress,
        )
        // The 12dp start padding lines the avatar up with the thumbnail's left edge.
        Row(
            Modifier.padding(start = 12.dp, top = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The circle clip comes before the click handler, so the ripple and touch area stay
            // round. Without onChannel the avatar has no click of its own, and a tap falls
            // through to the card.
            Avatar(
                v.channelAvatar,
                36.dp,
                if (onChannel != null) Modifier.clip(CircleShape).combinedClickable(onClick = onChannel)
                else Modifier,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the avatar, spacer and
            // menu button, so a long title ellipsizes instead of pushing the button off screen.
            Column(Modifier.weight(1f).padding(top = 1.dp)) {
                Text(
                    v.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // metaLine here includes the channel name. For a live video, the age part is
                    // left out, and the blank piece is dropped along with its separator.
                    Text(
                        metaLine(v),
                        style = MaterialTheme.typography.bodySmall,
                        color = Cores.TextoFraco,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // IconButton handles its own tap, so tapping the dots calls only onMenu and not the
            // card's onClick.
            IconButton(onClick = onMenu) {
                Icon(Icons.Rounded.MoreVert, contentDescription = null)
            }
        }
    }
}

/** Linha horizontal compacta. */
@Composable
fun VideoRow(
    v: Video,
    onClick: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
    progress: Float = 0f,
    isActive: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
) {
    // The end padding is 0 so the 40dp menu button sits against the row's right edge. The long
    // press opens the menu, as it does on VideoCard.
    Row(
        modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = onMenu, onClick = onClick)
            .padding(start = 12.dp, top = 6.dp, end = 0.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The optional leading slot is placed before the thumbnail with no spacer, so any gap must
        // come from the caller's content.
        leading?.invoke()
        // The thumbnail has a fixed width of 160dp, so at 16:9 it is 90dp tall. small shrinks the
        // badge text to 10sp.
        Thumb(
            v.thumb,
            Modifier.width(160.dp),
            durationSec = v.durationSec,
            isLive = v.isLive,
            progress = progress,
            shape = RoundedCornerShape(10.dp),
            small = true,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).padding(top = 2.dp)) {
            // isActive switches the title to the accent color; the other text keeps its usual
            // colors.
            Text(
                v.title,
                style = MaterialTheme.typography.titleSmall,
                color = if (isActive) Cores.Acento else Cores.Texto,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            // The channel gets its own line here, so the next line calls metaLine without the
            // channel to avoid showing it twice.
            Text(v.channel, style = MaterialTheme.typography.bodySmall, color = Cores.TextoFraco, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(metaLine(v, withChannel = false), style = MaterialTheme.typography.bodySmall,
                color = Cores.TextoFraco, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onMenu, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Rounded.MoreVert, contentDescription = null)
        }
    }
}

/** Linha de canal. */
@Composable
fun ChannelRow(
    c: ChannelRef,
    subscribed: Boolean,
    onClick: () -> Unit,
    onSubscribe: () -> Unit,
) {
    // The whole row opens the channel. The subscribe button at the end has its own click handler,
    // so a tap on it calls only onSubscribe.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(c.avatar, 64.dp)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes all remaining width, so the verified icon sits at the column's
                // right edge, not right after a short name.
                Text(c.name, style = MaterialTheme.typography.titleMedium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (c.verified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Rounded.CheckCircle, "Verificado", tint = Cores.TextoFraco,
                        modifier = Modifier.size(14.dp))
                }
            }
            // A video count below zero counts as unknown and is left out, while 0 shows as "0
            // vídeos". Blank pieces are filtered out first, so no stray " · " is left behind.
            Text(
                listOf(subsText(c.subscribers), if (c.videos >= 0) "${c.videos} vídeos" else "")
                    .filter { !it.isBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Cores.TextoFraco,
                maxLines = 1,
            )
        }
        SubscribeButton(subscribed, onClick = onSubscribe)
    }
}

/** Linha de playlist. */
@Composable
fun PlaylistRow(p: PlaylistRef, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box wraps the thumbnail so the playlist badge can align to the thumbnail's own
        // bottom-right corner, not the row's.
        Box(Modifier.width(160.dp)) {
            // No duration or live flag is passed, so Thumb draws no badge of its own and only the
            // playlist badge appears.
            Thumb(p.thumb, Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp))
            Row(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.78f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Rounded.PlaylistPlay, null, tint = Color.White, modifier = Modifier.size(14.dp))
                // A count of zero or less shows the playlist icon alone.
                if (p.count > 0) Text(" ${p.count}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(p.title, style = MaterialTheme.typography.titleSmall, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            // The uploader is inserted as given, after the fixed "Playlist · " prefix.
            Text("Playlist · ${p.uploader}", style = MaterialTheme.typography.bodySmall,
                color = Cores.TextoFraco, maxLines = 1)
        }
    }
}

/**
 * RoundedCornerShape(50) is a percentage, so the corners are fully rounded and the button forms a
 * pill at any size. Clipping comes before the background and the click handler, which keeps the
 * ripple inside the pill.
 */
@Composable
fun SubscribeButton(subscribed: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(if (subscribed) Cores.Superficie2 else Cores.Acento)
            .combinedClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The state flips both colors: subscribed uses the surface with normal text, and
        // unsubscribed uses the accent with white text.
        TextoLinha(
            if (subscribed) "Inscrito" else "Inscrever-se",
            style = MaterialTheme.typography.labelLarge,
            color = if (subscribed) Cores.Texto else Color.White,
        )
    }
}

/** Faixa de chips rolável. */
@Composable
fun ChipRow(labels: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The chips scroll horizontally, 8dp apart, with 12dp of padding at both ends of the content.
    LazyRow(
        modifier,
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips are identified by position. A tap only reports its index, so the highlight moves
        // only when the caller passes a new selected. A selected value outside the list, such as
        // -1, highlights no chip. The transparent border hides the outline in both states.
        items(labels.size) { i ->
            FilterChip(
                selected = i == selected,
                onClick = { onSelect(i) },
                label = { Text(labels[i]) },
                shape = RoundedCornerShape(50),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Cores.Texto,
                    selectedLabelColor = Cores.Superficie2,
                    containerColor = Cores.Superficie2,
                    labelColor = Cores.Texto,
                ),
                border = FilterChipDefaults.filterChipBorder(enabled = true, selected = i == selected, borderColor = Color.Transparent),
            )
        }
    }
}

/** Clique simples via combinedClickable. */
fun Modifier.combinedClickableCompat(onClick: () -> Unit): Modifier =
    then(Modifier.combinedClickable(onClick = onClick))

/** Opção em forma de pílula; [suffix] vem depois do rótulo e [hint] vira uma 2ª linha menor. */
@Composable
fun Pill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
    suffix: String? = null,
) {
    // selectable marks the pill as selected or not for accessibility as well as handling the tap.
    // The clip comes first so both the background and the ripple follow the 16dp corners.
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Cores.Texto else Cores.Superficie2)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The suffix joins the label with a single space, so label "A" and suffix "B" read "A B".
        TextoLinha(
            if (suffix != null) "$label $suffix" else label,
            color = if (selected) Cores.Fundo else Cores.Texto,
            style = MaterialTheme.typography.labelLarge,
        )
        // The hint line shows only when given. Its color flips with selection so it stays readable
        // on the inverted background.
        if (hint != null) {
            Text(hint, color = if (selected) Cores.Superficie2 else Cores.TextoFraco,
                style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

/** Capa quadrada (downloads); sem imagem, mostra o ícone no lugar. */
@Composable
fun Artwork(url: String?, modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(10.dp)) {
    // The size comes only from the caller's modifier. Unlike Thumb, no aspect ratio is set, so a
    // square needs a square modifier.
    Box(modifier.clip(shape).background(Cores.Superficie2), contentAlignment = Alignment.Center) {
        if (url != null) {
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(url).crossfade(true).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The fallback icon keeps its default size, centered by the Box.
            Icon(Icons.Rounded.SmartDisplay, contentDescription = null, tint = Cores.TextoApagado)
        }
    }
}

/** Aviso de lista vazia ou de erro: título e, quando houver, o detalhe. */
@Composable
fun EmptyState(title: String, body: String?) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // A null, empty or whitespace-only body hides both the detail text and the spacer above
        // it, leaving only the title.
        if (!body.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(body, color = Cores.TextoFraco, style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center)
        }
    }
}
