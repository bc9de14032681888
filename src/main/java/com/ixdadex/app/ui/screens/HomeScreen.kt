/*
 * Builds the home feed as one lazy column: top bar, an optional update notice, the "Continue" row
 * of partly watched tracks, tab chips, then a spinner, an empty or error message, or the current
 * tab's videos with a shorts shelf and a paging strip. HomeScreen collects every state flow from
 * both view models at the top, and the layout reads only those snapshots. feeds is a map keyed by
 * tab: a tab without an entry falls back to a default FeedState and is loaded on first show.
 * Scrolling near the end asks for more of the current tab, pulling down reloads it, and a change
 * of account reloads "Pra você" only if it was already loaded. The smaller composables below take
 * plain data and callbacks.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ixdadex.app.data.AppUpdate
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.HomeTab
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.avisoAtualizacao
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Thumb
import com.ixdadex.app.ui.theme.Cores

/**
 * The opt-in covers the experimental Material 3 APIs used here, such as PullToRefreshBox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    main: MainViewModel,
    contentPadding: PaddingValues,
    openSearch: () -> Unit,
    openYou: () -> Unit,
    openShorts: (Video?) -> Unit,
    openChannel: (ChannelRef) -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    val tab by vm.tab.collectAsState()
    val feeds by vm.feeds.collectAsState()
    val shorts by vm.shorts.collectAsState()
    val progress by main.progress.collectAsState()
    val updateEstado by main.graph.update.estado.collectAsState()
    val context = LocalContext.current
    val blocked by main.blocked.collectAsState()
    val hidden by main.notInterested.collectAsState()
    val account by main.account.collectAsState()
    // The initial empty list keeps the "Continue" row hidden until history first emits.
    val history by main.graph.library.history(30).collectAsState(initial = emptyList())
    // A tab never loaded reads as a default FeedState, so the when block further down decides what
    // to show from that default.
    val state = feeds[tab] ?: FeedState()
    val listState = rememberLazyListState()
    // Chips appear in the enum's declaration order.
    val tabs = HomeTab.entries

    // Runs once per entry into composition and loads only a tab with no entry yet, so coming back
    // to the screen does not refetch a feed that is already held.
    LaunchedEffect(Unit) { if (feeds[tab] == null) vm.load(tab) }
    // Conta entrou/saiu: o feed personalizado depende da sessão.
    LaunchedEffect(account?.handle) {
        // The key also fires on first composition, but a "Pra você" feed that was never loaded is
        // not fetched here.
        if (feeds[HomeTab.PRA_VOCE] != null) vm.load(HomeTab.PRA_VOCE, refresh = true)
    }
    // Also runs on first composition, which is harmless. On a tab switch it resets the offset so
    // the new feed does not open at the old scroll position.
    LaunchedEffect(tab) { listState.scrollToItem(0) }

    // Perto do fim da lista: pede a próxima página.
    val near by remember { derivedStateOf {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // frame. Example: with 30 items in total, near turns true once the last visible index is
        // 26 or more.
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        last >= listState.layoutInfo.totalItemsCount - 4
    } }
    // This fires when near turns true, the tab changes or the tab's loading ends, so a page that
    // still leaves the end in view asks for the next one.
    LaunchedEffect(near, tab, feeds[tab]?.loading) { if (near) vm.more(tab) }

    // The keys include blocked and hidden, though neither is passed in, so the filtered list is
    // rebuilt whenever either changes.
    val visible = remember(state.videos, blocked, hidden) { main.visible(state.videos) }
    val shelf = remember(shorts, blocked, hidden) { main.visible(shorts) }
    val resume = remember(history, progress) {
        // Only tracks between 3% and 92% watched are kept, and a track with no progress counts as
        // 0. For example, 0.5 stays while 0.01 and 0.95 drop. The first 10 are taken in history
        // order.
        history.filter { val p = progress[it.id] ?: 0f; p in 0.03f..0.92f }.take(10)
    }
    val isPraVoce = tab == HomeTab.PRA_VOCE

    // Arrastar pra baixo no topo da lista dispara recarga do feed da aba.
    PullToRefreshBox(
        isRefreshing = state.loading && state.videos.isNotEmpty(),
        onRefresh = { vm.load(tab, refresh = true) },
        modifier = Modifier.fillMaxSize(),
    ) {
    // Only the top and bottom of the outer padding are used, each plus a small margin. Horizontal
    // padding is not applied.
    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(
            top = contentPadding.calculateTopPadding() + 6.dp,
            bottom = contentPadding.calculateBottomPadding() + 8.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier.fillMaxSize().background(Cores.Fundo),
    ) {
        // Top bar
        item(key = "top") {
            TopBar(
                account = account?.name,
                onOpenSearch = openSearch,
                onOpenYou = openYou,
            )
        }

        // This item is always present. UpdateCard simply emits nothing when there is no notice.
        item(key = "update") { UpdateCard(updateEstado, main) }

        item(key = "cards") {
            // The item exists on every tab and is just empty outside "Pra você", so the fixed
            // items before the feed do not change with the tab.
            if (isPraVoce) HomeCards()
        }

        // Continue de onde parou
        if (resume.isNotEmpty()) {
            // The section and its row are added only when some track falls within the resume
            // range.
            item(key = "cont") { Section("Continue") }
            item(key = "cont_row") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(resume, key = { "c" + it.id }) { t ->
                        ResumeCard(t, progress[t.id] ?: 0f) { main.watch(t) }
                    }
                }
            }
        }

        // Categorias
        item(key = "cats") {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping the chip of the tab already selected does nothing, so the current feed
                // is not reselected.
                items(tabs, key = { it.name }, contentType = { "cat" }) { t ->
                    FilterChip(
                        selected = t == tab,
                        onClick = { if (t != tab) vm.select(t) },
                        label = { Text(t.label, style = MaterialTheme.typography.labelLarge) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Cores.Acento,
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }
        }

        when {
            // The loading check comes first, so an in-flight load with nothing yet to show gets
            // the spinner rather than the empty message.
            visible.isEmpty() && state.loading -> {
                item(key = "load") {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Cores.Acento, modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
                    }
                }
            }
            // The key carries the error's hash, so a different message makes a new item. A null
            // error hashes to 0, giving "vazio_0".
            visible.isEmpty() -> item(key = "vazio_" + state.error.hashCode()) {
                Text(
                    state.error ?: "Nada por aqui.",
                    color = Cores.TextoFraco,
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                )
            }
            else -> {
                // The shelf is shown only on "Pra você" and only above a non-empty video list,
                // after blocked and hidden filtering.
                if (isPraVoce && shelf.isNotEmpty()) {
                    item(key = "shelf") { ShortsShelf(shelf, openShorts) }
                }
                // The "v" prefix keeps video keys apart from the fixed keys such as "top" or
                // "cats". Two videos with the same id would still collide, and LazyColumn rejects
                // duplicate keys.
                items(visible, key = { "v" + it.id }, contentType = { "video" }) { v ->
                    VideoRow(v, main, progress, openChannel)
                }
                // The paging strip sits after the last video while the next page is loading.
                if (state.loadingMore) {
                    item(key = "more") { LoadStrip() }
                }
            }
        }
    }
    }
}

/**
 * The modifier parameter lets a caller size the header, as ShortsShelf does with weight so its
 * button fits beside it.
 */
@Composable
fun Section(title: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(start = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small accent bar with rounded ends sits before the title.
        Box(
            Modifier.size(width = 4.dp, height = 18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Cores.Acento)
        )
        Spacer(Modifier.width(8.dp))
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
internal fun ResumeCard(track: Track, progress: Float, onPlay: () -> Unit) {
    Column(
        Modifier.width(210.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onPlay),
    ) {
        // The progress value goes to Thumb, along with the duration, to draw over the thumbnail.
        Thumb(
            url = track.thumb,
            modifier = Modifier.fillMaxWidth(),
            durationSec = track.durationSec,
            progress = progress,
            shape = RoundedCornerShape(12.dp),
        )
        Text(
            track.title, Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.titleSmall, maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            track.artist, color = Cores.TextoFraco,
            style = MaterialTheme.typography.bodySmall, maxLines = 1,
        )
    }
}

@Composable
fun ShortsShelf(shorts: List<Video>, openShorts: (Video?) -> Unit) {
    Column(Modifier.padding(bottom = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Section("Shorts", Modifier.weight(1f))
            TextButton(
                onClick = { openShorts(null) },
                modifier = Modifier.padding(end = 6.dp, bottom = 8.dp),
            ) { Text("Ver tudo", color = Cores.Acento) }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(shorts, key = { "s" + it.id }) { s ->
                Box(
                    Modifier.size(width = 110.dp, height = 200.dp)
                        .clip(RoundedCornerShape(12.dp)).clickable { openShorts(s) },
                ) {
                    AsyncImage(
                        model = s.thumb,
                        contentDescription = s.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Box draws its children in order, so this gradient lies over the image and
                    // under the title and keeps white text readable on bright thumbnails.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(70.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f)),
                                ),
                            )
                            .align(Alignment.BottomCenter),
                    )
                    Text(
                        s.title,
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                    )
                }
            }
        }
    }
}

/** Topo da Home: nome do app, busca e a tela "Você" (com o nome da conta, se houver). */
@Composable
internal fun TopBar(account: String?, onOpenSearch: () -> Unit, onOpenYou: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("NX Vídeos", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
        IconButton(onClick = onOpenSearch) { Icon(Icons.Rounded.Search, "Buscar") }
        // The account name, if any, becomes the icon's content description. Otherwise it falls
        // back to "Você".
        IconButton(onClick = onOpenYou) { Icon(Icons.Rounded.AccountCircle, account ?: "Você") }
    }
}

/** Aviso de atualização do app ([avisoAtualizacao]); nada quando não há aviso. */
@Composable
internal fun UpdateCard(estado: AppUpdate.Estado, main: MainViewModel) {
    val aviso = avisoAtualizacao(estado) ?: return
    // The context is read here in composable scope, because the onClick lambda below cannot read a
    // CompositionLocal.
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp))
            .background(Cores.Superficie2).padding(14.dp),
    ) {
        Text(aviso.titulo, style = MaterialTheme.typography.titleSmall)
        Text(aviso.texto, color = Cores.TextoFraco, style = MaterialTheme.typography.bodySmall)
        // The progress bar appears only when the notice carries a progress value.
        aviso.progresso?.let { p ->
            LinearProgressIndicator(progress = { p }, Modifier.fillMaxWidth().padding(top = 8.dp), color = Cores.Acento)
        }
        // The button appears only when the notice has an action label. Tapping it asks the main
        // view model to update the app with the captured context.
        aviso.acao?.let { acao ->
            Button(onClick = { main.atualizarApp(context) }, Modifier.padding(top = 8.dp)) { Text(acao) }
        }
    }
}

/** Cartões do topo de "Pra você": ainda sem conteúdo, não mostram nada. */
@Composable
internal fun HomeCards() {}

/** Faixa "carregando mais" no fim do feed. */
@Composable
internal fun LoadStrip() {
    // This spinner is smaller and thinner than the one for a first load, since it sits below
    // content that is already showing.
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Cores.Acento, modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}
