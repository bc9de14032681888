/*
 * Shows a full-screen vertical feed of short videos and plays the settled page through the shared
 * player owned by MainViewModel. ShortsViewModel supplies the item list, starting from the given
 * video, and is asked to extend it around each settled page. A settle-driven collector switches
 * playback only when the player's current video differs, and each page attaches the video surface
 * only when both the pager and the player agree it is current. While the screen is composed,
 * shortsActive is set on the main view model, and the disposal result returned from ShortsDisposer
 * undoes the mode when the screen leaves.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.compactCount
import com.ixdadex.app.data.toTrack
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Avatar
import com.ixdadex.app.ui.components.SubscribeButton
import com.ixdadex.app.ui.theme.Cores
import com.ixdadex.app.ui.watch.VideoSurface
import kotlinx.coroutines.flow.distinctUntilChanged

/** Feed vertical de Shorts estilo TikTok: tela cheia, deslize vertical, autoplay, ações laterais.
 *  Reaproveita o player principal (fullscreen de shorts) do MainViewModel. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShortsScreen(main: MainViewModel, video: Video?, openChannel: (ChannelRef) -> Unit, vm: ShortsViewModel = viewModel()) {
    val items by vm.items.collectAsState()
    val player by main.player.player.collectAsState()
    val playerState by main.player.state.collectAsState()
    val watch by main.watch.collectAsState()
    val subscribed by main.subscribed.collectAsState()
    val rating by main.rating.collectAsState()
    val ctx = LocalContext.current
    // The page count is a lambda reading items.size, so the pager picks up items appended later
    // without being recreated.
    val pager = rememberPagerState(initialPage = 0) { items.size }

    // Inicia o feed a partir do vídeo inicial.
    LaunchedEffect(video?.id) { vm.start(video) }
    // Marca o modo shorts ativo no player principal enquanto a tela existe.
    DisposableEffect(Unit) {
        main.shortsActive.value = true
        // Cleared on leaving (player stopped, repeat-one off), so the main player goes back to its
        // normal mode.
        ShortsDisposer(main)
    }

    // Scroll do pager dispara o vídeo do settled page.
    LaunchedEffect(pager, items.isNotEmpty()) {
        // The effect is also keyed on items.isNotEmpty(), so it restarts once the first items
        // arrive; otherwise page 0 would have been emitted while the list was empty, skipped, and
        // then suppressed by distinctUntilChanged.
        snapshotFlow { pager.settledPage }.distinctUntilChanged().collect { p ->
            val v = items.getOrNull(p) ?: return@collect
            // Skips restarting a video the player is already on, such as the starting video when
            // page 0 first settles.
            if (main.player.current.value?.id != v.id) main.playShort(v, items)
            vm.ensureNear(p)
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Until items arrive, only a spinner is drawn and the pager is never composed.
        if (items.isEmpty()) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Cores.Acento)
            return@Box
        }
        @Suppress("DEPRECATION")
        VerticalPager(pager, Modifier.fillMaxSize(), beyondViewportPageCount = 1, key = { items[it].id }) { page ->
            val v = items[page]
            // Both checks are needed: right after a swipe settles, the new page is not current
            // until playShort switches the player, so neither page shows the surface or controls
            // for a moment.
            val isCurrent = page == pager.settledPage && playerState.current?.id == v.id
            // Usa a info detalhada (com likes) se já carregou para este v.
            val info = watch.takeIf { it.id == v.id }?.info
            val meta = info?.video ?: v
            Box(
                Modifier.fillMaxSize()
                    // Gestos de toque sobre o short.
                    .pointerInput(v.id) {
                        // Keyed on v.id, so gesture handling restarts with the correct video when
                        // a page slot is reused.
                        detectShortTaps(main, v)
                    },
            ) {
                // Thumb atrás do vídeo.
                AsyncImage(v.thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // Only the current page hosts the player surface; the other pages show just the
                // thumbnail behind it.
                if (isCurrent) VideoSurface(player, true, Modifier.fillMaxSize(), playerState.isPlaying)
                // Ícone de play quando pausado.
                if (isCurrent && !playerState.isPlaying && !playerState.isBuffering) {
                    Icon(Icons.Rounded.PlayArrow, "Tocar", Modifier.align(Alignment.Center).size(72.dp), tint = Color.White.copy(alpha = .85f))
                }
                if (isCurrent && playerState.isBuffering) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Cores.Acento)

                // Gradiente escuro embaixo p/ texto.
                Box(Modifier.fillMaxWidth().height(260.dp).align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f)))))

                // Topo: título "Shorts".
                Text("Shorts", Modifier.statusBarsPadding().padding(16.dp), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)

                // Info abaixo à esquerda: canal + inscrever, título.
                Column(Modifier.align(Alignment.BottomStart).fillMaxWidth(0.8f).padding(start = 14.dp, bottom = 18.dp)) {
                    // Tocar no canal abre o canal.
                    val ref = meta.channelUrl?.let { ChannelRef(it, meta.channel, meta.channelAvatar, -1L) }
                    // The channel row is clickable and the subscribe button appears only when the
                    // video has a channel URL to build a ChannelRef from.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Row(
                            Modifier.clickable(enabled = ref != null) { ref?.let(openChannel) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(meta.channelAvatar, size = 32.dp)
                            Spacer(Modifier.width(8.dp))
                            // A blank channel name is replaced by a space so the row keeps its
                            // height; weight with fill=false lets a long name ellipsize instead of
                            // pushing the subscribe button out.
                            Text(meta.channel.ifBlank { " " }, Modifier.weight(1f, fill = false), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                        if (ref != null) {
                            Spacer(Modifier.width(10.dp))
                            // Subscription state is a membership test of the channel URL in the
                            // subscribed set.
                            SubscribeButton(ref.url in subscribed, onClick = { main.toggleSubscribe(ref) })
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(meta.title, color = Color.White, fontSize = 14.sp, maxLines = 3,
                        overflow = TextOverflow.Ellipsis)
                }

                // Ações laterais (embaixo, à direita).
                Column(Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    val liked = rating[v.id]
                    // The count appears only once detailed info for this video is loaded and
                    // non-negative; otherwise the fixed label "Gostei" is shown. The rating entry
                    // picks the highlighted thumb: true for like, false for dislike, absent for
                    // neither.
                    SideAction(Icons.Rounded.ThumbUp, info?.likes?.takeIf { it >= 0 }?.let { compactCount(it) } ?: "Gostei", highlighted = liked == true) { main.rate(v.id, true) }
                    // Dislikes come from the votes in watch, with the same id check and the
                    // fallback label "Não".
                    SideAction(Icons.Rounded.ThumbDown, watch.takeIf { it.id == v.id }?.votes?.dislikes?.takeIf { it >= 0 }?.let { compactCount(it) } ?: "Não", highlighted = liked == false) { main.rate(v.id, false) }
                    SideAction(Icons.Rounded.Share, "Enviar") { main.share(ctx, meta.title, "https://youtube.com/shorts/${v.id}") }
                    SideAction(Icons.Rounded.Download, "Baixar") { main.download(listOf(meta.toTrack()), meta.title) }
                    // An empty label makes SideAction draw the icon without any text under it.
                    SideAction(Icons.Rounded.MoreVert, "") { main.menuVideo.value = meta }
                }

                // Barra de progresso fina embaixo.
                if (isCurrent && playerState.durationMs > 0) {
                    val pos by main.player.position.collectAsState()
                    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(2.dp).background(Color.White.copy(alpha = .25f))) {
                        // Width fraction is position over duration, clamped: 15000 ms of 60000 ms
                        // gives 0.25, and a position past the end stays at 1.
                        Box(Modifier.fillMaxWidth((pos.toFloat() / playerState.durationMs).coerceIn(0f, 1f)).height(2.dp).background(Cores.Acento))
                    }
                }
            }
        }
    }
}

/**
 * Draws a round, tappable side button with an optional caption; highlighted tints the icon with
 * the accent color.
 */
@Composable
private fun SideAction(icon: ImageVector, label: String, highlighted: Boolean = false, onClick: () -> Unit) {
    // Clipping before clickable keeps the touch ripple circular; the padding is inside the
    // clickable area, so it enlarges the touch target.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clip(CircleShape).clickable(onClick = onClick).padding(4.dp)) {
        Box(Modifier.size(46.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(26.dp), tint = if (highlighted) Cores.Acento else Color.White)
        }
        if (label.isNotEmpty()) Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 3.dp))
    }
}
