/*
 * Shows app-wide modal bottom sheets driven by MainViewModel flows: a video action menu, a
 * download options sheet and an equalizer sheet. GlobalSheets shows each sheet while its flow
 * holds a value, and each sheet's dismiss callback writes null or false back to that same flow,
 * which is what closes it. DownloadSheet keeps its options, format details and lookup flag in
 * state keyed on the request. It fetches real formats for a single YouTube item and passes those
 * state holders on to DownloadSheetContent. Small internal helpers format height and format labels
 * and draw section labels, chip rows, switches and a filtered time field.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.ixdadex.app.ui.sheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.outlined.WatchLater as OutlinedWatchLater
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.ThumbDownOffAlt
import androidx.compose.material.icons.rounded.WatchLater
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Details
import com.ixdadex.app.data.Video
import com.ixdadex.app.download.DownloadOptions
import com.ixdadex.app.ui.DownloadRequest
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.Thumb
import com.ixdadex.app.ui.theme.Cores
import kotlinx.coroutines.launch

/** Folhas globais: menu de vídeo, download e equalizador, exibidas conforme o estado em MainViewModel. */
@Composable
fun GlobalSheets(main: MainViewModel, openChannel: (ChannelRef) -> Unit) {
    val menuVideo by main.menuVideo.collectAsState()
    val dlReq by main.downloadRequest.collectAsState()
    val showEq by main.showEqualizer.collectAsState()
    // A non-null menuVideo shows the menu, and dismissing sets the flow back to null, so the sheet
    // leaves composition on the next recomposition.
    menuVideo?.let { v -> VideoMenuSheet(main, v, openChannel) { main.menuVideo.value = null } }
    dlReq?.let { req -> DownloadSheet(main, req) { main.downloadRequest.value = null } }
    // Unlike the other two sheets, the equalizer is driven by a Boolean flow, so closing it writes
    // false rather than null.
    if (showEq) EqualizerSheet(main) { main.showEqualizer.value = false }
}

// ── Menu de vídeo ──────────────────────────────────────────────────────────

@Composable
private fun VideoMenuSheet(
    main: MainViewModel, v: Video,
    openChannel: (ChannelRef) -> Unit, onDismiss: () -> Unit,
) {
    // Both sets are collected as state so the watch-later label and the download entry update
    // while the menu is open.
    val watchLater by main.watchLaterIds.collectAsState()
    val downloaded by main.downloadedIds.collectAsState()
    val ctx = LocalContext.current
    // Every menu entry goes through act, so onDismiss runs before the action. The sheet is already
    // cleared even if the action navigates away or throws.
    fun act(action: () -> Unit) { onDismiss(); action() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Cores.Superficie) {
        // Cabeçalho com o vídeo-alvo.
        Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            Thumb(v.thumb, Modifier.width(120.dp), v.durationSec, v.isLive, shape = RoundedCornerShape(10.dp), small = false)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(v.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall)
                Text(v.channel, color = Cores.TextoFraco, maxLines = 1,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(10.dp))
        MenuItem(Icons.Rounded.PlayArrow, "Assistir agora") { act { main.watch(v) } }
        MenuItem(Icons.Rounded.SkipNext, "Assistir a seguir") { act { main.playNext(v) } }
        MenuItem(Icons.AutoMirrored.Rounded.PlaylistAdd, "Pôr na fila") { act { main.addToQueue(v) } }
        // Membership in watchLaterIds picks both the filled or outlined icon and the add or remove
        // label; the same toggle call handles either case.
        val saved = watchLater.contains(v.id)
        MenuItem(
            if (saved) Icons.Rounded.WatchLater else Icons.Outlined.OutlinedWatchLater,
            if (saved) "Tirar de Assistir depois" else "Assistir depois"
        ) { act { main.toggleWatchLater(v) } }
        // The download entry is hidden once the video's id is in downloadedIds.
        if (!downloaded.contains(v.id)) {
            // Downloads a one-track list, using the video title as the request's name.
            MenuItem(Icons.Rounded.Download, "Baixar") { act { main.download(listOf(v.toTrack()), v.title) } }
        }
        MenuItem(Icons.Rounded.Share, "Compartilhar") { act { main.share(ctx, v.title, v.url) } }
        // The channel entry appears only when the video carries a channelUrl; the ChannelRef is
        // built from the video's own channel fields.
        v.channelUrl?.let { url ->
            MenuItem(Icons.Rounded.AccountCircle, "Ir pro canal") {
                act { openChannel(ChannelRef(url, v.channel, v.channelAvatar, -1L)) }
            }
        }
        MenuItem(Icons.Rounded.ThumbDownOffAlt, "Não tenho interesse") { act { main.notInterested(v) } }
        // Blocking is offered under the same condition as the channel entry, a non-null
        // channelUrl.
        if (v.channelUrl != null) {
            MenuItem(Icons.Rounded.Block, "Bloquear este canal") { act { main.blockChannel(v) } }
        }
        // navigationBarsPadding keeps the last entry above the system navigation bar.
        Spacer(Modifier.navigationBarsPadding().height(16.dp))
    }
}

/**
 * Full-width clickable row; the icon has no content description because the text already labels
 * the row.
 */
@Composable
private fun MenuItem(icon: ImageVector, text: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = Cores.TextoFraco)
        Spacer(Modifier.width(18.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

// ── Folha de download ──────────────────────────────────────────────────────

// Opções (estado), tamanhos resolvidos via details() e progresso de extração.
@Composable
private fun DownloadSheet(
    model: MainViewModel, request: DownloadRequest, onDismiss: () -> Unit
) {
    val prefs = model.graph.prefs
    // single is null when the request has zero tracks or more than one.
    val single = request.tracks.singleOrNull()
    // True when no track id starts with "ext-"; an empty track list also gives true, because all()
    // holds on empty input.
    val isYouTube = request.tracks.all { it.id.startsWith("ext-").not() }

    // remember(request) resets every option when a new request arrives, even if the sheet stays
    // composed.
    // A shared link with no YouTube id (preferVideo) opens on video.
    val optsState = remember(request) { mutableStateOf(DownloadOptions.defaults(prefs, request.preferVideo || prefs.lastKindVideo)) }
    var opts by optsState
    val detailsState = remember(request) { mutableStateOf<Details?>(null) }
    var details by detailsState
    // Starts true only when the lookup below will actually run, so progress can show from the
    // first frame.
    val resolvingState = remember(request) { mutableStateOf(single != null && isYouTube) }
    var resolving by resolvingState
    val showCut = remember(request) { mutableStateOf(false) }
    // skipPartiallyExpanded opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Resolve formatos disponíveis (alturas + tamanhos) só pra item único do YouTube.
    LaunchedEffect(request) {
        // Without a single YouTube track no lookup happens, and resolving already started false.
        if (single == null || !isYouTube) return@LaunchedEffect
        // runCatching turns any failure into null details, which makes the heights below fall back
        // to the fixed list; resolving is cleared either way.
        details = runCatching { model.graph.youtube.details(single.id) }.getOrNull()
        resolving = false
    }

    // Duration comes first from resolved details, then from the single track, and is 0 for
    // multi-track requests.
    val duration = details?.track?.durationSec ?: single?.durationSec ?: 0L
    // Tamanho real vindo do extrator (vídeo + melhor áudio); sem ele, alturas 4K..360p.
    val heightsRes = details?.videoQualities?.filter { it.height >= 144 }
        ?.map { it.height to (it.approxBytes + (details?.bestAudioBytes ?: 0L)) }
    // Pairs of height and byte size. For example, a 1080 stream of 50 MB plus 4 MB of best audio
    // gives (1080, 54 MB). If details is null or lists nothing at 144 or above, six fixed heights
    // with size 0 are used.
    val heights = heightsRes?.takeIf { it.isNotEmpty() }
        ?: listOf(2160, 1440, 1080, 720, 480, 360).map { it to 0L }

    // Ao chegar a lista real de alturas, garante que a escolhida exista.
    LaunchedEffect(details) {
        // Keyed on details, so this runs once with the fallback list and again when real heights
        // arrive.
        val hs = heights.map { it.first }
        // A chosen height missing from the list drops to the nearest lower one. For example, 1440
        // with [1080, 720, 360] becomes 1080, while 240 with [1080, 720] has nothing lower and
        // takes the minimum, 720. A height of 0 is left untouched.
        if (opts.video && opts.videoHeight != 0 && opts.videoHeight !in hs) {
            opts = opts.copy(videoHeight = hs.filter { it <= opts.videoHeight }.maxOrNull()
                ?: hs.minOrNull() ?: 0)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState,
        containerColor = Cores.Superficie) {
        // The MutableState holders themselves are passed, not their values, so the content can
        // both read and update options, details and the resolving flag.
        DownloadSheetContent(request, single, detailsState, resolvingState, optsState, heights, duration, isYouTube,
            showCut, model, onDismiss)
    }
}

/**
 * Thresholds, not exact matches: 2160 and above reads "4K", 1440 up to 2159 reads "1440p", and
 * anything else prints as is, e.g. 1080 gives "1080p".
 */
internal fun heightLabel(h: Int): String = when {
    h >= 2160 -> "4K"
    h >= 1440 -> "1440p"
    else -> "${h}p"
}

/**
 * Any format other than mp3, m4a or opus gets the "sem converter" hint.
 */
internal fun formatHint(f: String): String = when (f) {
    "mp3" -> "compatível"; "m4a" -> "AAC"; "opus" -> "leve"; else -> "sem converter"
}

@Composable
internal fun Label(s: String) = Text(
    s.uppercase(), Modifier.padding(start = 20.dp, top = 12.dp, bottom = 8.dp),
    color = Cores.TextoFraco, style = MaterialTheme.typography.labelSmall
)

@Composable
internal fun Chips(content: @Composable () -> Unit) {
    // Chips that overflow the width scroll sideways instead of wrapping.
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) { content() }
}

@Composable
internal fun Toggle(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row flips the value, and the Switch also reports its own changes
    // through the same onChange.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }
            .padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked, onChange, colors = SwitchDefaults.colors(
            checkedThumbColor = Cores.Fundo, checkedTrackColor = Cores.Acento))
    }
}

@Composable
internal fun TimeField(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
    // Validity is checked on the text as currently shown, so the field shows the error state while
    // a partial time is being typed.
    val valid = DownloadOptions.isValidTime(value)
    // Input is reduced to digits, ':' and '.', then cut to 8 characters. For example,
    // "1:02:03.5x9" becomes "1:02:03.".
    OutlinedTextField(
        value = value, onValueChange = { onChange(it.filter { c -> c.isDigit() || c == ':' || c == '.' }.take(8)) },
        modifier = modifier, singleLine = true, label = { Text(label) },
        placeholder = { Text("00:00:00") },
        isError = !valid, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = Cores.Acento, focusedBorderColor = Cores.Acento, focusedLabelColor = Cores.Acento)
    )
}
