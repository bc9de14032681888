package com.ixdadex.app.ui.watch

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.BookmarkAdded
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material.icons.outlined.PictureInPictureAlt
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Chapter
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.WatchInfo
import com.ixdadex.app.data.fullCount
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.TextoLinha
import com.ixdadex.app.ui.theme.Cores
import kotlinx.coroutines.launch

// Timestamps `m:ss` / `h:mm:ss` soltos no texto (sem dígitos ou `:` colados).
private val TIME = Regex("(?<![\\d:])(\\d{1,2}:)?\\d{1,2}:\\d{2}(?![\\d:])")
/**
 * A URL match runs to the next whitespace, less a period, comma or closing parenthesis at its end.
 */
private val URL = Regex("https?://\\S*[^\\s.,)]")
private val round = CircleShape

/**
 * Painel de assistir — um painel só, em distintos modos, sobreposto à home:
 *
 *  • PiP        — só a superfície do vídeo, sem chrome, para o sistema enquadrar.
 *  • fullscreen — player imersivo ocupando a tela inteira.
 *  • expandido  — player fixo no topo e os detalhes rolando por baixo.
 *  • mini       — janela flutuante (ver [JanelaFlutuante]).
 */
@Composable
fun WatchPanel(
    main: MainViewModel,
    bottomNavHeight: Dp,
    fullscreen: Boolean,
    inPip: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    onEnterPip: () -> Unit,
    onChannel: (ChannelRef) -> Unit
) {
    val state by main.player.state.collectAsState()
    val expanded by main.watchExpanded.collectAsState()
    val player by main.player.player.collectAsState()
    val shortsActive by main.shortsActive.collectAsState()

    // Sem vídeo atual, ou com um Short em andamento, o painel não aparece.
    if (state.current == null || shortsActive) return

    // PiP is checked before fullscreen, so with both flags true only the bare surface is drawn.
    if (inPip) {
        // Porta de exibição do PiP — tela em vídeo limpa, sem chrome, para o sistema
        // enquadrar só o vídeo.
        VideoSurface(player, false, Modifier.fillMaxSize().background(Color.Black))
    } else if (fullscreen) {
        // Tela cheia — player imersivo; voltar sai da tela cheia.
        BackHandler { onFullscreenChange(false) }
        VideoPlayer(
            main, true, onFullscreenChange,
            { onFullscreenChange(false) },
            Modifier.fillMaxSize()
        )
    } else if (expanded) {
        // Expandido: o player fixo no topo e os detalhes rolando por baixo; voltar
        // recolhe para a mini-janela.
        BackHandler { main.watchExpanded.value = false }
        Column(
            Modifier.fillMaxSize().background(Cores.Fundo).statusBarsPadding()
        ) {
            VideoPlayer(
                main, false, onFullscreenChange,
                { main.watchExpanded.value = false },
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(state.aspect.coerceIn(1f, 2.4f))
            )
            // weight(1f) gives the list all the height left under the fixed player, which lets it
            // scroll on its own.
            WatchDetails(main, onEnterPip, onChannel, Modifier.weight(1f))
        }
    } else {
        // Mini-janela: a mesma superfície encolhida, flutuando no canto inferior.
        JanelaFlutuante(main, bottomNavHeight)
    }
}

/** Detalhes do vídeo (expandido) — rolam abaixo do player fixo: título, canal,
 *  ações, descrição, capítulos e sugeridos. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WatchDetails(
    model: MainViewModel,
    onPip: () -> Unit,
    openChannel: (ChannelRef) -> Unit,
    modifier: Modifier
) {
    val watch by model.watch.collectAsState()
    val state by model.player.state.collectAsState()
    val progress by model.progress.collectAsState()
    val subscribed by model.subscribed.collectAsState()
    val watchLater by model.watchLaterIds.collectAsState()
    val downloaded by model.downloadedIds.collectAsState()
    val audioOnly by model.audioOnly.collectAsState()
    val rating by model.rating.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    val preview = watch.preview
    val info = watch.info
    val watchId = watch.id
    // Descrição recolhida por padrão (3 linhas) — expande ao toque.
    var descExpanded by remember(watchId) { mutableStateOf(false) }
    // This is read from prefs once, not keyed, so it survives video changes. RelatedHeader updates
    // this copy and the setting the player reads at the end of a video through onAutoplay.
    var autoplay by remember { mutableStateOf(model.prefs.autoplay) }
    // Vídeo novo: volta a lista ao topo.
    LaunchedEffect(watchId) { list.scrollToItem(0) }
    val blocked = model.blocked.value
    // Suggestions are refiltered through visible() only when info or blocked changes between
    // compositions.
    val related = remember(info, blocked) { model.visible(info?.related ?: emptyList()) }
    LazyColumn(state = list, modifier = modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Título.
        item(key = "titulo") {
            Text(
                preview?.title.orEmpty(),
                style = MaterialTheme.typography.titleMedium,
                color = Cores.Texto,
                maxLines = if (descExpanded) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
        // Canal + Seguir.
        item(key = "canal") {
            // The same URL feeds the subscribed check and toggleSubscribe, so the button state and
            // its action always refer to one channel.
            val channelUrl = info?.video?.channelUrl ?: preview?.channelUrl
            ChannelRow(
                name = info?.video?.channel?.ifBlank { preview?.channel } ?: preview?.channel.orEmpty(),
                url = channelUrl,
                subs = info?.subscribers ?: -1L,
                avatar = info?.video?.channelAvatar ?: preview?.channelAvatar,
                subscribed = channelUrl in subscribed,
                onSubscribe = { model.toggleSubscribe(it) },
                onOpen = { openChannel(it) }
            )
        }
        // Ações.
        item(key = "acoes") {
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Curtir (toggle).
                val liked = rating[info?.video?.id ?: preview?.id] == true
                Row(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(
                            if (liked) Cores.Acento.copy(alpha = 0.22f) else Cores.Superficie2
                        )
                        .clickable { model.rate(info?.video?.id ?: return@clickable, true) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (liked) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
                        null,
                        Modifier.size(18.dp),
                        tint = if (liked) Cores.Acento else Cores.Texto
                    )
                    Spacer(Modifier.width(6.dp))
                    TextoLinha("Curtir", style = MaterialTheme.typography.labelLarge)
                }
                // Baixar — ou remover, se já baixado.
                Action(
                    Icons.Outlined.Download, "Baixar",
                    highlighted = info?.video?.id?.let(downloaded::contains) == true
                ) {
                    // Downloading and deleting both need the loaded info, so the button does
                    // nothing until then. An id already in downloaded toggles to delete.
                    val vd = info?.video ?: return@Action
                    if (vd.id in downloaded) {
                        scope.launch { model.graph.downloads.deleteTrackFiles(vd.id) }
                        return@Action
                    }
                    // download() abre as opções ou enfileira e avisa sozinho.
                    model.download(listOf(vd.toTrack()), vd.title)
                }
                // Mini-janela flutuante.
                Action(Icons.Outlined.PictureInPicture, "Mini") { model.watchExpanded.value = false }
                // PiP dentro do app (Compose) ou nativo do sistema.
                Action(Icons.Outlined.PictureInPictureAlt, "PiP") {
                    onPip()
                    Toast.makeText(
                        ctx, "Ao sair do app o vídeo vira uma janela compacta",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Áudio — só áudio, sem a imagem.
                Action(
                    Icons.Outlined.MusicNote,
                    "Áudio", highlighted = audioOnly
                ) {
                    // audioOnly still holds the value from before the toggle, so !audioOnly is the
                    // new mode and the toast text matches it.
                    model.setAudioOnly(!audioOnly)
                    Toast.makeText(
                        ctx,
                        if (!audioOnly) "Modo áudio"
                        else "Modo vídeo",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // A Seguir — adicionar/remover na fila.
                Action(
                    if (info?.video?.id?.let(watchLater::contains) == true) Icons.Outlined.BookmarkAdded
                    else Icons.Outlined.BookmarkBorder,
                    if (info?.video?.id?.let(watchLater::contains) == true) "Salvo" else "A seguir",
                    highlighted = info?.video?.id?.let(watchLater::contains) == true
                ) {
                    // With info still null, the tap does nothing.
                    info?.video?.let(model::toggleWatchLater)
                }
                // Compartilhar — link do vídeo no ponto atual.
                Action(Icons.Outlined.Share, "Compartilhar") {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/${watch.id}?t=${model.player.position.value / 1000}")
                    ctx.startActivity(Intent.createChooser(send, null))
                }
                // Repetir (loop) o vídeo atual.
                val loopSessao = state.repeatOne
                Action(Icons.Outlined.Repeat, "Repetir", highlighted = loopSessao) {
                    // The new value is computed once so the setter and the toast agree.
                    val novo = !loopSessao
                    model.player.setRepeatOne(novo)
                    Toast.makeText(
                        ctx,
                        if (novo) "Repetir ligado"
                        else "Repetir desligado",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                Action(Icons.Outlined.Block, "Bloquear") {
                    // This uses preview fields, so blocking works before info has loaded.
                    model.blockChannel(info?.video ?: preview ?: return@Action)
                }
                Action(Icons.Outlined.Flag, "Denunciar") {}
            }
        }
        // Card de descrição: metadados + descrição; timestamps `m:ss` e links viram
        // botões; o toque alterna recolhido/aberto.
        item(key = "descricao") {
            DescriptionCard(
                model, info, preview, expanded = descExpanded,
                onToggle = { descExpanded = !descExpanded }
            )
        }
        // Capítulos.
        if (info != null && info.chapters.isNotEmpty()) {
            item(key = "capitulos") {
                // Chapter starts are in seconds; seekTo takes ms, the same unit as timestamp links.
                Chapters(info.chapters) {
                    model.player.seekTo(it.startSec * 1000L)
                }
            }
        }
        // The bar shows only for the first load. Once info exists, a reload keeps the old details
        // without the bar.
        if (watch.loading && info == null) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        watch.error?.let { msg -> item { WatchError(msg, model) } }
        // Próximos: cabeçalho (com o autoplay) + sugeridos.
        if (related.isNotEmpty()) {
            item(key = "proximos") {
                RelatedHeader(model, autoplay, onAutoplay = { autoplay = it; model.prefs.autoplay = it })
            }
            // Keys must be unique across the whole list. The "r" prefix keeps video ids apart from
            // the fixed keys such as "titulo", and related ids must not repeat.
            items(related, key = { "r" + it.id }) { v ->
                RelatedItem(v, progress, model)
            }
        }
        // Respiro depois do último item.
        item { Spacer(Modifier.height(12.dp)) }
    }
}

/** Empilha o estilo de destaque (texto em seminegrito). */
internal fun AnnotatedString.Builder.pushHighlightStyle() {
    // Every push must be matched by a pop(), or the style spills into all text appended
    // afterwards.
    pushStyle(SpanStyle(Cores.Texto, fontWeight = FontWeight.SemiBold))
}

/** Cartão de ação compacto (ícone + rótulo), para a fileira de ações. */
@Composable
internal fun Action(
    icon: ImageVector,
    label: String,
    highlighted: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (highlighted) Cores.Acento.copy(alpha = 0.22f) else Cores.Superficie2)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            icon, null, Modifier.size(18.dp),
            tint = if (highlighted) Cores.Acento else Cores.Texto
        )
        Spacer(Modifier.width(6.dp))
        TextoLinha(label, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Card de descrição: fundo sutil; metadados (views · data · categoria) sempre visíveis;
 * recolhido = 3 linhas com elipse; aberto = descrição inteira + "Mostrar menos".
 * Toque alterna. `m:ss` → pula o player até o ponto; URLs abrem via UriHandler.
 */
@Composable
private fun DescriptionCard(
    model: MainViewModel,
    info: WatchInfo?,
    video: Video?,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    val desc = info?.description.orEmpty()
    // Without info, no card is drawn at all, not even metadata from the preview.
    if (info == null) return
    val uriHandler = LocalUriHandler.current
    // The annotated text is rebuilt only when desc changes. The onTime/onUrl lambdas keep the
    // model and uriHandler captured on that build.
    val linked = remember(desc) {
        linkify(desc, onTime = {
            model.player.seekTo(it)
        }, onUrl = {
            runCatching {
                uriHandler.openUri(it)
            }
        })
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Cores.Superficie)
            .clickable(onClick = onToggle)
            .padding(12.dp)
    ) {
        // Contagem de visualizações + data + tipo — sempre visível. Só aparece se
        // houver algum dado.
        val viewText = video?.views?.takeIf { it >= 0 }?.let { "${fullCount(it)} visualizações" }
        // Negative view counts are treated as unknown and omitted. An empty meta list joins to "",
        // so the line is skipped.
        val dateText = video?.uploadedText?.takeIf { it.isNotBlank() }
        val type = info.category.takeIf { it.isNotBlank() }
        val meta = listOfNotNull(viewText, dateText, type).joinToString("  ·  ")
        if (meta.isNotEmpty()) {
            Text(meta, style = MaterialTheme.typography.labelMedium, color = Cores.Texto)
        }
        // The spacer and text appear only for a non-blank description. The "Mostrar mais/menos"
        // label below is always shown.
        if (desc.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                linked,
                style = MaterialTheme.typography.bodyMedium,
                color = Cores.Texto,
                maxLines = if (expanded) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis
            )
        }
        Text(
            if (expanded) "Mostrar menos" else "Mostrar mais",
            style = MaterialTheme.typography.labelLarge,
            color = Cores.TextoFraco,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

/** Descrição com links vivos: `m:ss` → [onTime] (ms), `http(s)` → [onUrl]. */
private fun linkify(text: String, onTime: (Long) -> Unit, onUrl: (String) -> Unit): AnnotatedString =
    buildAnnotatedString {
        val styles = TextLinkStyles(SpanStyle(Cores.Acento, fontWeight = FontWeight.SemiBold))
        val spans = TIME.findAll(text).map { it to true } + URL.findAll(text).map { it to false }
        // Sorting by start keeps the output in text order. The cursor i only moves forward, so an
        // unsorted list would make substring(i, start) fail on a negative range.
        val hits = spans.sortedBy { it.first.range.first }
        var i = 0
        for ((m, isTime) in hits) {
            // Time and URL matches are found independently, so a timestamp inside a URL such as
            // "…?t=1:23" is also a hit. Because hits are sorted by start, the URL comes first and
            // moves i past it, and the inner timestamp is dropped.
            if (m.range.first < i) continue // sobrepõe um anterior
            append(text.substring(i, m.range.first))
            val full = m.value
            if (isTime) {
                // Each colon-separated group is a base-60 digit, so "1:02:03" folds as
                // ((0·60+1)·60+2)·60+3 = 3723 s, which becomes 3 723 000 ms. The regex guarantees
                // every group is 1–2 digits, so toLong never throws here.
                val secs = full.split(":").fold(0L) { acc, t -> acc * 60 + t.toLong() }
                // The tag includes the seconds so distinct timestamps get distinct annotations.
                // The callback receives milliseconds, the unit seekTo is given elsewhere.
                pushLink(LinkAnnotation.Clickable("t$secs", styles) { onTime(secs * 1000) })
            } else {
                pushLink(LinkAnnotation.Clickable(full, styles) { onUrl(full) })
            }
            append(full)
            pop()
            // range.last is inclusive, so +1 resumes right after the match. The next match starts
            // no earlier than this, or it is skipped as overlapping.
            i = m.range.last + 1
        }
        // This appends the tail after the last link. With no hits, i is 0 and the whole text is
        // copied unchanged.
        append(text.substring(i))
    }

/** Linha de capítulos com miniatura. */
@Composable
private fun Chapters(list: List<Chapter>, onClick: (Chapter) -> Unit) {
    Column {
        Text(
            "Capítulos",
            modifier = Modifier.padding(start = 14.dp, top = 4.dp, bottom = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(list) { c ->
                Column(
                    Modifier.width(168.dp).clickable { onClick(c) },
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    AsyncImage(
                        c.thumb, c.title, contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(
                            RoundedCornerShape(
                                8.dp
                            )
                        ).background(Cores.Superficie)
                    )
                    Text(
                        c.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}

/** Canal do vídeo com o botão de inscrição; o toque abre o canal. */
@Composable
private fun ChannelRow(
    name: String,
    url: String?,
    subs: Long,
    avatar: String?,
    subscribed: Boolean,
    onSubscribe: (ChannelRef) -> Unit,
    onOpen: (ChannelRef) -> Unit
) {
    val ref = ChannelRef(url.orEmpty(), name, avatar, subs)
    // Sem a URL do canal (ainda carregando) não há o que abrir nem seguir.
    com.ixdadex.app.ui.components.ChannelRow(
        ref, subscribed,
        onClick = { if (url != null) onOpen(ref) },
        onSubscribe = { if (url != null) onSubscribe(ref) }
    )
}

/** Erro ao carregar os detalhes, com "Tentar de novo". */
@Composable
internal fun WatchError(msg: String, model: MainViewModel) {
    Column(Modifier.fillMaxWidth().padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Não carregou: $msg", color = Cores.TextoFraco, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Action(Icons.Outlined.Refresh, "Tentar de novo") { model.retryWatch() }
    }
}

/** Título dos sugeridos com a chave de reprodução automática. */
@Composable
internal fun RelatedHeader(model: MainViewModel, autoplay: Boolean, onAutoplay: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 8.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Próximos", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        Text("Reprodução automática", style = MaterialTheme.typography.labelMedium, color = Cores.TextoFraco)
        Switch(
            checked = autoplay, onCheckedChange = onAutoplay,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Cores.Acento),
            modifier = Modifier.padding(start = 6.dp)
        )
    }
}
