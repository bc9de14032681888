/*
 * Screens for a channel, a playlist, the subscriptions feed, the library and a local history or
 * favorites list, each drawn as one LazyColumn. The channel and playlist screens keep their state
 * keyed on the URL. They load a first page once, store the continuation `Page` as a cursor and
 * fetch more pages when the list nears its end; the `loading` flag both shows the spinner and
 * keeps a second request from starting. The subscriptions screen builds a feed from the account or
 * from every subscribed channel, and the library screens only render flows from
 * `main.graph.library`.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.ixdadex.app.data.ChannelPage
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.EmptyState
import com.ixdadex.app.ui.components.TextoLinha
import com.ixdadex.app.ui.theme.Cores

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import org.schabi.newpipe.extractor.Page

/**
 * End color of the gradient drawn over the channel banner.
 */
private val preto = Color.Black

/**
 * Top bar with a back arrow, a one-line title that takes the width left over (weight 1) and
 * ellipsizes, then the `trailing` slot at the end; `statusBarsPadding` keeps it below the system
 * status bar.
 */
@Composable
internal fun BackBar(
    title: String,
    onBack: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        trailing()
    }
}

/**
 * Centered spinner in the accent color, added as the last list item while a page loads.
 */
@Composable
internal fun Loading() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(40.dp),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(color = Cores.Acento) }
}

@Composable
fun ChannelScreen(main: MainViewModel, ref: ChannelRef, contentPadding: PaddingValues, onBack: () -> Unit) {
    // All state here is keyed on `ref.url`, so opening another channel starts from empty; `page`
    // stays null until the first load succeeds, and paging is skipped while it is null.
    var page by remember(ref.url) { mutableStateOf<ChannelPage?>(null) }
    var videos by remember(ref.url) { mutableStateOf<List<Video>>(emptyList()) }
    var cursor by remember(ref.url) { mutableStateOf<Page?>(null) }
    var error by remember(ref.url) { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows and the paging effect does nothing until the first load has
    // finished.
    var loading by remember(ref.url) { mutableStateOf(true) }
    val subscribed by main.subscribed.collectAsState()
    val progress by main.progress.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    
    // First load. On failure `error` gets the exception message, or a fixed text when the message
    // is null; `loading` is cleared either way so the spinner goes away.
    LaunchedEffect(ref.url) {
        try {
            val loaded = main.graph.youtube.channel(ref.url)
            page = loaded
            videos = loaded.videos
            cursor = loaded.next
        } catch (e: Throwable) {
            error = e.message ?: "Não carregou"
        }
        loading = false
    }

    // True once the last visible item is within four items of the end.
    val nearEnd by remember { 
        // Example: with 30 items and the last visible at index 26, 26 >= 26 gives true. An empty
        // list gives 0 >= -4, also true, so the paging effect depends on its own guards.
        derivedStateOf { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 4 } 
    }
    
    // Loads the next page of the channel when the list nears its end. Restarts when the flag or the
    // loading state changes, so a page that still ends near the bottom asks for the next one once
    // it has loaded; the request runs in the screen's scope, so that restart does not cancel it.
    LaunchedEffect(nearEnd, loading) {
        // Paging stops when there is no page, no tab to page through, or no cursor; the cursor is
        // null at the last page and after a failed request.
        val head = page ?: return@LaunchedEffect
        val tab = head.tab ?: return@LaunchedEffect
        val next = cursor ?: return@LaunchedEffect
        if (nearEnd && !loading) {
            // Set before launching, so the restart caused by this change sees `loading` true and
            // launches no second request.
            loading = true
            scope.launch {
                try {
                    val (more, token) = main.graph.youtube.channelMore(tab, next)
                    // Videos without an avatar get the channel's. `distinctBy` keeps the first
                    // copy of an id, so overlapping pages do not produce two rows with the same
                    // `"c${id}"` key.
                    videos = (videos + more.map { v -> if (v.channelAvatar == null) v.copy(channelAvatar = head.ref.avatar) else v }).distinctBy { it.id }
                    cursor = token
                } catch (e: Throwable) {
                    // Cancellation is rethrown so leaving the screen ends the request instead of
                    // counting as a failure; any other error nulls the cursor, which ends paging.
                    if (e is CancellationException) throw e
                    cursor = null
                }
                loading = false
            }
        }
    }
    // Prefers the loaded channel reference and falls back to the one passed in until the page
    // arrives.
    val shown = page?.ref ?: ref

    LazyColumn(Modifier.fillMaxSize(), listState, contentPadding) {
        item { BackBar(shown.name, onBack) }
        page?.banner?.let { banner ->
            item {
                // Banner in a 16:6 box, cropped to fill, with a gradient from transparent to black
                // starting 80 px from the top.
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 6f)) {
                    AsyncImage(
                        model = banner,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .background(
                                Brush.verticalGradient(listOf(Color.Transparent, preto), startY = 80f),
                            ),
                    )
                }
            }
        }
        item { ChannelHeader(shown, main, videos, subscribed, page) }
        error?.let { msg -> item { Text(msg, color = Cores.TextoFraco) } }
        // Rows are keyed by video id, which relies on the de-duplication done when pages are
        // appended.
        items(main.visible(videos), key = { "c${it.id}" }) { video ->
            VideoRow(video, main, progress)
        }
        if (loading) item { Loading() }
    }
}

@Composable
fun PlaylistScreen(main: MainViewModel, ref: PlaylistRef, contentPadding: PaddingValues, onBack: () -> Unit) {
    // Starts as the passed reference and is replaced by the loaded one; it is sent back with each
    // next-page request.
    var head by remember(ref.url) { mutableStateOf(ref) }
    var videos by remember(ref.url) { mutableStateOf<List<Video>>(emptyList()) }
    var cursor by remember(ref.url) { mutableStateOf<Page?>(null) }
    var error by remember(ref.url) { mutableStateOf<String?>(null) }
    var loading by remember(ref.url) { mutableStateOf(true) }
    val progress by main.progress.collectAsState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    
    LaunchedEffect(ref.url) {
        try {
            val loaded = main.graph.youtube.playlist(ref.url)
            head = loaded.ref
            videos = loaded.videos
            cursor = loaded.next
        } catch (e: Throwable) { 
            error = e.message ?: "Não carregou" 
        }
        loading = false
    }
    
    // True once the last visible item is within four items of the end.
    val nearEnd by remember { 
        derivedStateOf { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 4 } 
    }
    
    // Loads the next page of the playlist when the list nears its end, and again once a page has
    // loaded while the list is still near its end (the request runs in the screen's scope, so the
    // restart on loading does not cancel it).
    LaunchedEffect(nearEnd, loading) {
        // Only the cursor is checked here; the first load sets it, and a failure clears it.
        val next = cursor ?: return@LaunchedEffect
        if (nearEnd && !loading) {
            loading = true
            scope.launch {
                try {
                    // Asks for the page after `next`, handing over the current `head`.
                    val loaded = main.graph.youtube.playlist(ref.url, next, head)
                    videos = (videos + loaded.videos).distinctBy { it.id }
                    cursor = loaded.next
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    cursor = null
                }
                loading = false
            }
        }
    }

    LazyColumn(Modifier.fillMaxSize(), listState, contentPadding) {
        item { BackBar("Playlist", onBack) }
        item { PlaylistHeader(head, main, videos, scope, cursor, ref) }
        error?.let { item { Text(it, color = Cores.TextoFraco) } }
        // The key joins the index and the id, so rows stay unique.
        itemsIndexed(videos, key = { i, v -> "$i-${v.id}" }) { _, video -> VideoRow(video, main, progress) }
        if (loading) item { Loading() }
    }
}

@Composable
fun SubscriptionsScreen(
    main: MainViewModel,
    contentPadding: PaddingValues,
    openChannel: (ChannelRef) -> Unit,
    openSearch: () -> Unit,
) {
    // Empty until the flow emits, which shows the empty state briefly.
    val subs by main.graph.library.subscriptions.collectAsState(initial = emptyList())
    val progress by main.progress.collectAsState()
    var feed by remember { mutableStateOf<List<Video>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    // 0 shows all videos, 1 only those under 5% watched, 2 only live ones.
    var filter by remember { mutableStateOf(0) }
    // The set of channel URLs the current feed was built for; comparing sets means a reordered
    // subscription list does not cause a refetch.
    var loadedFor by remember { mutableStateOf<Set<String>>(emptySet()) }
    val urls = subs.map { it.url }.toSet()

    LaunchedEffect(urls) {
        val current = subs.map { it.url }.toSet()
        // Nothing to do when there are no subscriptions or the feed already matches this set. The
        // old feed is kept, though the empty state hides it.
        if (current.isEmpty() || current == loadedFor) return@LaunchedEffect
        loading = true
        // When signed in, the account feed is tried first.
        val fromAccount = if (main.graph.ytAccount.loggedIn) {
            // An account feed error counts as an empty result, which leads to the per-channel
            // fetch below.
            try { main.graph.ytAccount.subscriptionsFeed().videos } catch (e: Throwable) { emptyList() }
        } else {
            emptyList()
        }
        // Five is the cutoff: an account feed of 4 videos is dropped, and the channels are fetched
        // instead.
        feed = if (fromAccount.size >= 5) {
            // Shorts are left out of the account feed.
            fromAccount.filter { !it.isShort }
        } else {
            // Too little from the account: fetch every subscribed channel instead.
            coroutineScope {
                // One request per channel, all running at once. A failed channel adds nothing but
                // does not stop the others. The results are merged, de-duplicated by id and sorted
                // newest first by `uploadedAt`.
                subs.map { sub ->
                    async {
                        try {
                            main.graph.youtube.channel(sub.url).videos
                        } catch (e: Throwable) { emptyList() }
                    }
                }.awaitAll().flatten()
            }.distinctBy { it.id }.sortedByDescending { it.uploadedAt }
        }
        // Recorded only after the feed is set, so the same set of channels is not fetched again.
        loadedFor = current
        loading = false
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
        item { Header("Inscrições", null) {} }
        if (subs.isEmpty()) {
            item { EmptySubscriptions(openSearch) }
        } else {
            item { SubscriptionsFilter(subs, openChannel, filter) { filter = it } }
            // Re-run on every progress change; a video with no progress entry counts as 0, and
            // 0.03 still counts as unwatched under filter 1.
            val visible = main.visible(feed).filter { video ->
                when (filter) {
                    1 -> (progress[video.id] ?: 0f) < 0.05f
                    2 -> video.isLive
                    else -> true
                }
            }
            // The spinner shows only while nothing is listed; while a new set of channels loads,
            // the previous feed stays on screen.
            if (loading && feed.isEmpty()) item { Loading() }
            items(visible, key = { "s${it.id}" }) { video ->
                VideoRow(video, main, progress, openChannel)
            }
        }
    }
}

@Composable
fun LibraryScreen(
    main: MainViewModel,
    contentPadding: PaddingValues,
    openList: (String) -> Unit,
    openChannel: (ChannelRef) -> Unit,
) {
    // Only the latest 20 history entries here; the full list screen asks for 300.
    val history by main.graph.library.history(20).collectAsState(initial = emptyList())
    val liked by main.graph.library.favorites.collectAsState(initial = emptyList())
    val subs by main.graph.library.subscriptions.collectAsState(initial = emptyList())
    val progress by main.progress.collectAsState()

    LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
        item { LibraryTitle() }

        item { LibraryRow("Histórico", "local://history", history, openList) }
        if (history.isEmpty()) item { LibraryEmpty() }
        else item { LibraryHistory(main, history, progress) }

        item { LibraryRow("Vídeos curtidos", "local://favorites", liked, openList) }
        if (liked.isEmpty()) item { LibraryEmpty() }
        else item { LibraryFavorites(main, liked, progress) }

        // The action text is the subscription count, and its click handler does nothing.
        item { Header("Canais", subs.size.toString()) {} }
        items(subs, key = { "l" + it.url }) { sub ->
            LibrarySubscriptionRow(sub, openChannel)
        }
    }
}

/** Section title with an optional text action. */
@Composable
internal fun Header(title: String, action: String?, onAction: () -> Unit) {
    // The title takes the free width, so the action button sits at the right edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 18.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        if (action != null) {
            TextButton(onClick = onAction) { TextoLinha(action, color = Cores.TextoFraco) }
        }
    }
}

/** Horizontal row of track cards. */
@Composable
internal fun TrackCarousel(list: List<Track>, progress: Map<String, Float>, onClick: (Track) -> Unit) {
    // Each card receives that track's progress, or null when none is stored, and passes its click
    // up with the track.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(list, key = { it.id }) { track ->
            TrackCard(track, progress[track.id]) { onClick(track) }
        }
    }
}

@Composable
fun LocalListScreen(main: MainViewModel, kind: String, contentPadding: PaddingValues, onBack: () -> Unit) {
    // `kind` "history" selects the last 300 history entries; any other value shows favorites.
    val tracks by (if (kind == "history") main.graph.library.history(300) else main.graph.library.favorites)
        .collectAsState(initial = emptyList())
    val progress by main.progress.collectAsState()
    val scope = rememberCoroutineScope()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
        item { LocalListHeader(kind, onBack, scope, main, tracks) }
        // The empty message is the only item under the header, since `items` adds nothing for an
        // empty list.
        if (tracks.isEmpty()) item { LocalListEmpty(kind) }
        items(tracks, key = { it.id }) { VideoRow(it, main, progress) }
    }
}

/** Sem inscrições: convite pra buscar canais. */
@Composable
internal fun EmptySubscriptions(openSearch: () -> Unit) {
    // Shows the empty-state text, then a centered button that calls `openSearch`.
    EmptyState("Nenhuma inscrição", "Busque canais e toque em Inscrever-se pra ver os vídeos novos aqui.")
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        TextButton(onClick = openSearch) { Text("Buscar canais", color = Cores.Acento) }
    }
}

/** Título da Biblioteca. */
@Composable
internal fun LibraryTitle() {
    // Page title, padded below the status bar.
    Text("Biblioteca", Modifier.statusBarsPadding().padding(16.dp), style = MaterialTheme.typography.headlineMedium)
}

/** Seção vazia da Biblioteca. */
@Composable
internal fun LibraryEmpty() {
    // Dimmed placeholder shown under a library section that has no entries.
    Text("Nada por aqui ainda.", Modifier.padding(horizontal = 16.dp), color = Cores.TextoFraco)
}
