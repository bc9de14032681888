/*
 * Builds the Explore, kiosk, "Você" and account-list screens in Compose, reading state and data
 * sources from MainViewModel and its graph. ExploreScreen shows the fixed category list two per
 * row and up to 15 trending videos. KioskScreen and AccountListScreen share one paging pattern:
 * one effect loads the first page, and a second effect fetches the next page whenever the last
 * visible row is within four rows of the end, using a next-page cursor and a carregando flag so
 * only one request runs at a time. YouScreen combines the account, local history, subscriptions
 * and downloads flows, and prefers the account's history when it returned videos.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.Podcasts
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.SentimentVerySatisfied
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.SportsSoccer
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import android.content.Context
import com.ixdadex.app.data.Account
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.FeedItem
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Avatar
import com.ixdadex.app.ui.components.EmptyState
import com.ixdadex.app.ui.components.TextoLinha
import com.ixdadex.app.ui.components.Thumb
import com.ixdadex.app.ui.theme.Cores
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.schabi.newpipe.extractor.Page

// Tela Explorar (categorias e kiosques) e tela "Você".

// Categorias do Explorar.
private val categories = listOf(
    Category("Em alta", Icons.Rounded.LocalFireDepartment, Color(0xFFFF1F2D), "Trending"),
    Category("Música", Icons.Rounded.MusicNote, Color(0xFFE0408B), "trending_music"),
    Category("Games", Icons.Rounded.SportsEsports, Color(0xFF7B4DFF), "trending_gaming"),
    Category("Filmes e séries", Icons.Rounded.Movie, Color(0xFFFF8A3D), "trending_movies_and_shows"),
    Category("Podcasts", Icons.Rounded.Podcasts, Color(0xFF2EB67D), "trending_podcasts_episodes"),
    Category("Ao vivo", Icons.Rounded.LiveTv, Color(0xFFFF4D4D), "live"),
    Category("Notícias", Icons.Rounded.Newspaper, Color(0xFF3D8BFF), query = "notícias hoje"),
    Category("Esportes", Icons.Rounded.SportsSoccer, Color(0xFF22A55B), query = "melhores momentos futebol"),
    Category("Aprender", Icons.Rounded.Lightbulb, Color(0xFFF2B705), query = "aula explicada"),
    Category("Humor", Icons.Rounded.SentimentVerySatisfied, Color(0xFFFF6FB5), query = "comédia stand up"),
    Category("Tecnologia", Icons.Rounded.Memory, Color(0xFF00B8D9), query = "review celular"),
    Category("Culinária", Icons.Rounded.Restaurant, Color(0xFFD9822B), query = "receita fácil"),
    Category("Moda e beleza", Icons.Rounded.Checkroom, Color(0xFFB45CFF), query = "moda e beleza"),
)

/**
 * Explore tab: a search header, the categories two to a row, and a trending section that only
 * appears once at least one trending video has loaded. CategoryRow receives both openKiosk and
 * openSearch, since each Category carries either a kiosk name or a named query.
 */
@Composable
fun ExploreScreen(
    main: MainViewModel,
    contentPadding: PaddingValues,
    openSearch: (String?) -> Unit,
    openKiosk: (kiosk: String, title: String) -> Unit,
) {
    // Collected as state so the video rows recompose when watch progress changes.
    val progresso by main.progress.collectAsState()
    var emAlta by remember { mutableStateOf<List<Video>>(emptyList()) }

    // Em alta; se falhar, tenta o kiosque de música.
    LaunchedEffect(Unit) {
        if (emAlta.isNotEmpty()) return@LaunchedEffect
        // Tries the "Trending" kiosk first and falls back to "trending_music" only if that call
        // throws. If both fail, the list stays empty and the whole section is left out. Only video
        // entries are kept, and at most 15 of them.
        emAlta = runCatching { main.graph.youtube.kiosk("Trending").items }
            .recoverCatching { main.graph.youtube.kiosk("trending_music").items }
            .getOrDefault(emptyList())
            .mapNotNull { (it as? FeedItem.V)?.video }
            .take(15)
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
        item { ExploreSearchHeader(openSearch) }

        // Categorias em linhas de duas.
        for (linha in categories.chunked(2)) {
            // Each key comes from the first label of its pair, so labels must stay unique. The 13
            // categories make 7 rows, and the last row holds only "Moda e beleza".
            item(key = "cat" + linha.first().label) {
                CategoryRow(linha, openKiosk, openSearch)
            }
        }

        // Em alta.
        if (emAlta.isNotEmpty()) {
            item { Section("Em alta") }
            // Keys are "t" plus the video id, so ids in this list must be unique. LazyColumn
            // rejects duplicate keys.
            itemsIndexed(emAlta, key = { _, v -> "t${v.id}" }) { _, v ->
                exploreVideoItem(emAlta, main, progresso, v)
            }
        }
    }
}

/**
 * Paged list of one kiosk. All list state is remembered with kiosk as its key, so opening a
 * different kiosk starts again from an empty list, no cursor, loading on and no error.
 */
@Composable
fun KioskScreen(
    main: MainViewModel,
    kiosk: String,
    title: String,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    var itens by remember(kiosk) { mutableStateOf<List<Video>>(emptyList()) }
    var prox by remember(kiosk) { mutableStateOf<Page?>(null) }
    var carregando by remember(kiosk) { mutableStateOf(true) }
    var erro by remember(kiosk) { mutableStateOf<String?>(null) }
    val progresso by main.progress.collectAsState()
    val lista = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // True when the last visible index is at least total minus 4. For example, with 30 rows and
    // the last visible index at 26, 26 >= 26 is true. With nothing laid out it is 0 >= -4, which
    // is also true.
    val quaseFim by remember {
        derivedStateOf {
            val ultimo = lista.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            ultimo >= lista.layoutInfo.totalItemsCount - 4
        }
    }

    // Primeira página.
    LaunchedEffect(kiosk) {
        // If the first page fails, only erro is set. itens stays empty and prox stays null, so the
        // paging effect never fetches anything.
        runCatching { main.graph.youtube.kiosk(kiosk) }
            .onSuccess { p ->
                itens = p.items.mapNotNull { (it as? FeedItem.V)?.video }
                prox = p.next
            }
            .onFailure { erro = it.message ?: "Não carregou" }
        // Runs after success or failure. Turning the flag off restarts the paging effect, which
        // then checks quaseFim against the first page.
        carregando = false
    }
    // Próximas páginas ao chegar perto do fim da lista. Also keyed on carregando, so a page that
    // still leaves the end in view asks for the one after it once it has loaded; the request runs
    // in the screen's scope, so that restart does not cancel it.
    LaunchedEffect(quaseFim, carregando) {
        // A null cursor means there are no more pages, or that paging stopped after a failure.
        val p = prox ?: return@LaunchedEffect
        if (!quaseFim || carregando) return@LaunchedEffect
        // Set before launching so that the restart caused by this key change, and any other
        // trigger, returns early while the request is in flight.
        carregando = true
        scope.launch {
            runCatching { main.graph.youtube.kiosk(kiosk, p) }
                .onSuccess { r ->
                    itens = (itens + r.items.mapNotNull { (it as? FeedItem.V)?.video }).distinctBy { it.id }
                    prox = r.next
                }
                // A request cancelled by leaving the screen ends there; another failure ends paging.
                .onFailure { if (it is CancellationException) throw it else prox = null }
            // Clearing the flag after either outcome restarts the effect. If the end is still in
            // view, the next page is requested.
            carregando = false
        }
    }

    LazyColumn(Modifier.fillMaxSize(), state = lista, contentPadding = contentPadding) {
        item { BackRow(title, onBack) }
        erro?.let { e -> item { kioskErrorMessage(e) } }
        // The rows and their keys come from main.visible's result, not from itens directly.
        val visiveis = main.visible(itens)
        items(visiveis, key = { "k${it.id}" }) { v ->
            kioskVideoItem(visiveis, main, progresso, v)
        }
        // The spinner is the last row while any page is loading, including the first one.
        if (carregando) item { Loading() }
    }
}

/* Cabeçalho com botão de voltar e título. */
@Composable
internal fun BackRow(titulo: String, onVoltar: () -> Unit) {
    // statusBarsPadding keeps the row below the status bar. The title ellipsizes on one line so
    // the back button keeps its place.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onVoltar) { backIcon() }
        Text(
            titulo, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/* Tela "Você": histórico (da conta, se conectada, senão o local), baixados e inscrições. */
@Composable
fun YouScreen(
    main: MainViewModel,
    contentPadding: PaddingValues,
    openList: (String) -> Unit,
    openDownloads: () -> Unit,
    openSettings: () -> Unit,
    openChannel: (ChannelRef) -> Unit,
) {
    // Each flow is collected with an empty initial value, so the first frame shows empty sections
    // until the data arrives.
    val conta by main.account.collectAsState()
    val assistidos by main.graph.library.history(20).collectAsState(initial = emptyList())
    val inscricoes by main.graph.library.subscriptions.collectAsState(initial = emptyList())
    val baixados by main.graph.downloads.all.collectAsState(initial = emptyList())
    val progresso by main.progress.collectAsState()
    val contexto = LocalContext.current
    var assistidosConta by remember { mutableStateOf<List<Video>?>(null) }
    // Keyed on handle and name rather than the account object, so the account history is reloaded
    // only when those values change.
    LaunchedEffect(conta?.handle, conta?.name) {
        // When signed out, the account history is cleared so the local history is shown.
        if (conta == null) { assistidosConta = null; return@LaunchedEffect }
        // Any failure gives null rather than an error message, and the screen falls back to the
        // local history.
        assistidosConta = runCatching { main.graph.ytAccount.history().videos.take(20) }.getOrNull()
    }
    // The account history is used only when it holds at least one video. Otherwise local tracks
    // are mapped into Video, with -1L and nulls for the fields a Track does not have.
    val recentes = assistidosConta?.takeIf { it.isNotEmpty() } ?: assistidos.map { track ->
        Video(track.id, track.title, track.artist, null, null, track.durationSec,
            -1L, null, null, track.thumb)
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
        item {
            youScreenHeader(contexto, openSettings, conta, main)
        }

        item {
            youScreenHistory(openList, recentes, progresso, main, conta, assistidosConta)
        }

        item { youScreenFullHistory(openList) }
        item { youScreenWatchLater(openList) }
        // The liked list only appears when an account is signed in.
        if (conta != null) item { youScreenLiked(openList) }

        // Baixados.
        item { youScreenDownloads(openDownloads, baixados) }

        item { youScreenChannels(openList, inscricoes) }
        item { youScreenSettings(openSettings) }
        // The subscriptions header and row are left out entirely when there are none.
        if (inscricoes.isNotEmpty()) {
            item { Section("Inscrições") }
            item { youScreenChannelRow(inscricoes, openChannel) }
        }
    }
}

/* Botão em pílula com ícone e texto. */
@Composable
private fun PillButton(icone: ImageVector, texto: String, mod: Modifier, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent, so the ends are fully round. Clip comes before
    // background and clickable so the fill and the ripple follow the pill. Padding comes after
    // clickable so the padding is part of the touch area.
    Row(
        mod.clip(RoundedCornerShape(50))
            .background(Cores.Superficie2)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(icone, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        TextoLinha(texto, style = MaterialTheme.typography.labelLarge)
    }
}

/* Linha clicável com ícone, título e subtítulo opcional. */
@Composable
internal fun IconRow(
    icone: ImageVector, titulo: String, subtitulo: String? = null, onClick: () -> Unit,
) {
    // Padding comes after clickable so the whole padded row responds to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icone, null, tint = Cores.Texto)
        Spacer(Modifier.width(18.dp))
        // The weight lets the title take the free space, which pushes the optional subtitle to the
        // right edge.
        Text(titulo, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        if (subtitulo != null)
            Text(subtitulo, color = Cores.TextoFraco, style = MaterialTheme.typography.bodySmall)
    }
}

/* Cartão compacto de uma música: miniatura, título e artista. */
@Composable
internal fun MiniTrack(track: Track, progress: Float, onClick: () -> Unit) {
    // Fixed at 150 dp wide so cards line up in a horizontal row. Clipping before clickable keeps
    // the ripple inside the rounded corners.
    Column(Modifier.width(150.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)) {
        Thumb(
            url = track.thumb,
            modifier = Modifier.fillMaxWidth(),
            durationSec = track.durationSec,
            progress = progress,
            shape = RoundedCornerShape(10.dp),
        )
        Text(track.title, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(track.artist, style = MaterialTheme.typography.labelMedium, maxLines = 1,
            color = Cores.TextoFraco)
    }
}

/* Lista paginada da conta (histórico, assistir mais tarde, curtidos) ou dos canais inscritos. */
@Composable
fun AccountListScreen(
    main: MainViewModel,
    kind: String,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    openChannel: (ChannelRef) -> Unit,
) {
    // Dispatches on kind. "channels" shows the local subscriptions. Otherwise, the account list is
    // shown only when signed in and kind is history, later or liked; every other case goes to
    // LocalListScreen.
    val conta by main.account.collectAsState()
    if (kind == "channels") {
        val inscritos by main.graph.library.subscriptions.collectAsState(initial = emptyList())
        val inscrito by main.subscribed.collectAsState()
        LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
            item { channelsHeader(onBack) }
            if (inscritos.isEmpty()) item { noChannelsMessage() }
            // Keyed by channel url, so each subscription url must appear only once.
            items(inscritos, key = { it.url }) { sub ->
                channelItem(sub, openChannel, main, inscrito)
            }
        }
        // The early return keeps the paging state below from being created for the channels list.
        return
    }
    // Sem conta, ou lista que a conta não fornece: usa a lista local.
    if (conta == null || kind !in setOf("history", "later", "liked")) {
        LocalListScreen(main, kind, contentPadding, onBack)
        return
    }
    // State is keyed on kind, so switching lists resets the videos, continuation, error and
    // loading flag.
    var videos by remember(kind) { mutableStateOf<List<Video>>(emptyList()) }
    var cont by remember(kind) { mutableStateOf<String?>(null) }
    var erro by remember(kind) { mutableStateOf<String?>(null) }
    var carregando by remember(kind) { mutableStateOf(true) }
    val progresso by main.progress.collectAsState()
    val lista = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val yt = main.graph.ytAccount
    val quaseFim by remember {
        derivedStateOf {
            val ultimo = lista.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            ultimo >= lista.layoutInfo.totalItemsCount - 4
        }
    }
    // A null continuation asks for the first page. The else branch can only be "liked" here,
    // because of the check above.
    LaunchedEffect(kind) {
        runCatching {
            when (kind) {
                "history" -> yt.history(null)
                "later" -> yt.watchLater(null)
                else -> yt.liked(null)
            }
        }.onSuccess { videos = it.videos; cont = it.continuation }
            .onFailure { erro = it.message ?: "Não carregou" }
        carregando = false
    }
    // Keyed on carregando too, so a page that still leaves the end in view asks for the next; the
    // request runs in the screen's scope, so that restart does not cancel it.
    LaunchedEffect(quaseFim, carregando) {
        // No continuation means the list is complete, or that paging stopped after a failure.
        val c = cont ?: return@LaunchedEffect
        if (!quaseFim || carregando) return@LaunchedEffect
        // Set before launching so the effect restart caused by this key returns early until the
        // request ends.
        carregando = true
        scope.launch {
            runCatching {
                when (kind) {
                    "history" -> yt.history(c)
                    "later" -> yt.watchLater(c)
                    else -> yt.liked(c)
                }
            }.onSuccess { videos = (videos + it.videos).distinctBy { v -> v.id }; cont = it.continuation }
                .onFailure { if (it is CancellationException) throw it else cont = null }
            // Clearing the flag after either outcome restarts the effect, so another page is
            // requested if the end is still in view.
            carregando = false
        }
    }
    LazyColumn(Modifier.fillMaxSize(), state = lista, contentPadding = contentPadding) {
        item { accountHeader(kind, onBack) }
        erro?.let { e -> item { accountError(e) } }
        // The empty message is shown only after loading has finished without an error, never while
        // the first page is loading.
        if (!carregando && erro == null && videos.isEmpty()) item { emptyAccountList() }
        // The action row appears only for watch later and liked, and only when they have at least
        // one video.
        if ((kind == "later" || kind == "liked") && videos.isNotEmpty()) {
            item { accountActions(main, videos) }
        }
        // The key is the index followed by the id. For example, index 3 and id "abc" give "3abc".
        itemsIndexed(videos, key = { i, v -> "$i" + v.id }) { _, v ->
            accountVideoItem(videos, main, progresso, v)
        }
        if (carregando) item { Loading() }
    }
}

/* Ícone de voltar dos cabeçalhos. */
@Composable
internal fun backIcon() {
    // The content description "Voltar" is what screen readers announce. The auto-mirrored icon
    // flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar")
}

/* Topo da tela "Você": título, conta conectada (com saída) e atalho pros ajustes. */
@Composable
internal fun youScreenHeader(context: Context, openSettings: () -> Unit, account: Account?, main: MainViewModel) {
    // The title row is always shown. The account row below it appears only when an account is
    // signed in, and its "Sair" button calls main.logout().
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 6.dp, top = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Você", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
        IconButton(onClick = openSettings) { Icon(Icons.Rounded.Settings, "Ajustes") }
    }
    if (account != null) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(account.photo, 48.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                TextoLinha(account.name, style = MaterialTheme.typography.titleMedium)
                TextoLinha(account.handle, color = Cores.TextoFraco, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { main.logout() }) { Text("Sair", color = Cores.TextoFraco) }
        }
    }
}

/* Lista "Seus canais" vazia. */
@Composable
internal fun noChannelsMessage() {
    // AccountListScreen shows this when the subscriptions flow is empty, above an empty set of
    // channel rows.
    EmptyState("Nenhum canal", "Os canais em que você se inscrever aparecem aqui.")
}

/* Lista da conta sem vídeos. */
@Composable
internal fun emptyAccountList() {
    // Shown only when a page loaded without error and returned no videos.
    EmptyState("Vazio", "Nada nesta lista ainda.")
}
