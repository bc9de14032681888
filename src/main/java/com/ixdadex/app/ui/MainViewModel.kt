package com.ixdadex.app.ui

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixdadex.app.NxApp
import com.ixdadex.app.data.AppUpdate
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.db.BlockedEntity
import com.ixdadex.app.data.db.DownloadEntity
import com.ixdadex.app.download.DownloadOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    val graph = NxApp.graph
    val prefs = graph.prefs
    val player = graph.player
    val playerState = player.state

    // ── estado do casco ──
    val watchLaterIds = graph.library.favoriteIds.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val downloadedIds = graph.downloads.downloadedIds.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val subscribed = graph.library.subscribedUrls.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val progress = graph.library.progress.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    val notInterested = graph.library.dislikedIds.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val blocked = graph.library.blocked.map { list -> list.map { it.key }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val online = graph.network.online
    val account = graph.ytAccount.account

    /** Like/dislike da sessão, por id (null = sem marca). */
    val rating = MutableStateFlow<Map<String, Boolean?>>(emptyMap())

    val shortsActive = MutableStateFlow(false)

    val pendingShort = MutableStateFlow<Video?>(null)

    val showEqualizer = MutableStateFlow(false)

    /** "⋮" aberto num vídeo. */
    val menuVideo = MutableStateFlow<Video?>(null)

    /** Pedido de download esperando o diálogo de opções. */
    val downloadRequest = MutableStateFlow<DownloadRequest?>(null)

    val watchExpanded = MutableStateFlow(false)

    val watch = MutableStateFlow(WatchState())
    private var watchJob: Job? = null

    /** Avisos curtos pra UI mostrar como toast. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages = _messages.asSharedFlow()

    fun toast(text: String) { _messages.tryEmit(text) }

    /** Instala a atualização já baixada, ou baixa primeiro a que estiver disponível. */
    fun atualizarApp(context: Context) {
        val up = graph.update
        viewModelScope.launch {
            // Only a ready file is installed. A failure with no known version, or a download that
            // doesn't end ready, stops here quietly.
            val pronta = when (val estado = up.estado.value) {
                is AppUpdate.Estado.Pronta -> estado
                is AppUpdate.Estado.Disponivel -> up.baixar(estado.v) as? AppUpdate.Estado.Pronta
                is AppUpdate.Estado.Falhou -> estado.v?.let { up.baixar(it) } as? AppUpdate.Estado.Pronta
                else -> null
            } ?: return@launch
            runCatching { up.instalar(context, pronta.arquivo) }
                .onSuccess { if (!it) toast("Ligue \"Permitir desta fonte\" e volte: a instalação continua sozinha") }
                .onFailure { toast("Não deu pra abrir o instalador") }
        }
    }

    init {
        // Conta do YouTube entrou → importa as inscrições dela (uma vez por conta).
        viewModelScope.launch {
            account.collect { acc ->
                val who = acc?.handle?.ifBlank { acc.name } ?: return@collect
                // The account is recorded before importing, so later emissions for the same
                // account skip the import even if this one fails.
                if (prefs.subsImportedFor != who) { prefs.subsImportedFor = who; importSubscriptions() }
            }
        }
        // Cada faixa nova do player carrega o painel de assistir; a faixa é comparada pelo id.
        viewModelScope.launch {
            playerState.map { it.current }
                .distinctUntilChanged { a, b -> a?.id == b?.id }
                .collect { t ->
                    if (t != null && t.id.isNotBlank() && t.id != watch.value.id) loadWatch(t.id, previewOf(t))
                    if (t == null) watch.value = WatchState()
                }
        }
    }

    private fun previewOf(t: Track) = Video(
        t.id, t.title, t.artist, null, null, t.durationSec, -1L, null, null, t.thumb,
    )

    /** Carrega (ou reusa) o painel de assistir do id. */
    private fun loadWatch(id: String, preview: Video?) {
        if (id.isBlank()) return
        val st = watch.value
        // Same id already loading or loaded: don't fetch again. watch() calls this and then the
        // player-track collector reaches the same id, so this check keeps it to one request.
        if (st.id == id && (st.loading || st.info != null)) {
            // Já carregando/carregado: só completa o preview se antes veio sem título.
            if (st.preview?.title.isNullOrBlank() && !preview?.title.isNullOrBlank()) {
                watch.value = st.copy(preview = preview)
            }
            return
        }
        watchJob?.cancel()
        watch.value = WatchState(
            id = id,
            preview = preview?.takeIf { it.title.isNotBlank() } ?: st.preview?.takeIf { it.id == id },
            loading = true,
        )
        // Link externo: não há painel do YouTube pra buscar.
        if (id.startsWith("ext-")) {
            watch.value = watch.value.copy(loading = false)
            return
        }
        watchJob = viewModelScope.launch {
            val r = try {
                Result.success(graph.youtube.watch(id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // The request can finish after the panel has moved to another video; drop this result
            // then, so an old answer never fills the current panel.
            if (watch.value.id != id) return@launch
            r.onSuccess { info ->
                watch.value = watch.value.copy(preview = info.video, info = info, loading = false, error = null)
                // Vídeo ao vivo que o player ainda não trata como ao vivo: recomeça a faixa em modo ao vivo.
                val ps = playerState.value
                // Restart only when the player is still on this id, the track is not a local file
                // and live mode is off, so local playback and another track are left alone.
                if (info.video.isLive && !ps.live && ps.current?.id == id && ps.current?.localUri == null) {
                    player.playVideo(info.video.toTrack(), true)
                }
                // Legenda no idioma preferido: primeiro a não automática, depois qualquer uma.
                val lang = prefs.subtitleLang
                // A subtitle is picked only if none is set yet. Matching is by prefix, so "pt"
                // matches "pt-BR".
                if (lang.isNotEmpty() && playerState.value.subtitle == null && playerState.value.current?.id == id) {
                    (info.subtitles.firstOrNull { it.language.startsWith(lang) && !it.auto }
                        ?: info.subtitles.firstOrNull { it.language.startsWith(lang) })
                        ?.let(player::setSubtitle)
                }
            }
            r.onFailure { watch.value = watch.value.copy(loading = false, error = it.message ?: "Não carregou") }
            if (watch.value.info == null && watch.value.error == null) watch.value = watch.value.copy(loading = false)
            if (!prefs.showDislikes) return@launch
            // Votes arrive after the main panel, so the id is checked again before they are
            // stored.
            graph.dislikes.votes(id)?.let { if (watch.value.id == id) watch.value = watch.value.copy(votes = it) }
        }
    }

    /** Recarrega do zero o painel do vídeo atual. */
    fun retryWatch() {
        val id = watch.value.id ?: return
        val preview = watch.value.preview
        // Clearing the state first stops the reuse check in loadWatch from returning early while
        // an error is shown.
        watch.value = WatchState()
        loadWatch(id, preview)
    }

    // ── reprodução ──

    /** Modo offline (ligado nos ajustes, ou sozinho sem internet): só abre o que está baixado. */
    private fun offline(id: String): Boolean =
        ((prefs.offlineMode || !online.value) && id !in graph.downloads.localUris.value)
            .also { if (it) toast("Modo offline: só abre o que está baixado") }

    fun watch(v: Video) {
        if (offline(v.id)) return
        loadWatch(v.id, v)
        player.playVideo(v.toTrack(), v.isLive)
        watchExpanded.value = true
    }

    fun watch(t: Track) {
        if (offline(t.id)) return
        loadWatch(t.id, previewOf(t))
        player.playVideo(t)
        watchExpanded.value = true
    }

    /** "Continuar assistindo": a faixa guardada, como [watch]. */
    fun playTrack(t: Track) = watch(t)

    /** Toca os arquivos baixados de [list], a começar por [d]. */
    fun playDownloaded(d: DownloadEntity, list: List<DownloadEntity>) {
        val tracks = list.map { it.track.copy(localUri = it.fileUri) }
        val start = list.indexOf(d).coerceAtLeast(0)
        if (tracks.isEmpty()) return
        loadWatch(tracks[start].id, previewOf(tracks[start]))
        player.playList(tracks, start)
        watchExpanded.value = true
    }

    /** Toca um curta avulso, em loop; [items] é o feed de onde ele veio (o feed puxa mais sozinho). */
    fun playShort(v: Video, @Suppress("UNUSED_PARAMETER") items: List<Video> = emptyList()) {
        loadWatch(v.id, v)
        // Repeat is turned on before playback starts, so the short loops from its first pass.
        player.setRepeatOne(true)              // curta sozinho em loop até trocar
        player.playVideo(v.toTrack(), startMs = 0)
    }

    /** Toca uma lista inteira (canal, playlist) a partir do índice [start]. */
    fun playAll(videos: List<Video>, start: Int = 0) {
        if (videos.isEmpty()) return
        // start must be a valid index. An empty list returns above.
        loadWatch(videos[start].id, videos[start])
        player.playList(videos.map(Video::toTrack), start)
        watchExpanded.value = true
    }

    /** Modo só áudio: desliga o vídeo no player. */
    val audioOnly = MutableStateFlow(false)
    /**
     * The flow and the player's video switch are always set together.
     */
    fun setAudioOnly(on: Boolean) { audioOnly.value = on; player.setVideoEnabled(!on) }

    /** Fecha o painel e para a reprodução. */
    fun closeWatch() { player.stop(); watchExpanded.value = false }

    /** Botões da tela de um vídeo. */
    fun addToQueue(v: Video) { player.addToQueue(v.toTrack()); toast("Na fila") }
    fun playNext(v: Video) { player.playNext(v.toTrack()); toast("Vai tocar a seguir") }

    // ── moderação ──

    /** Tira da lista os vídeos marcados como não interessa, de canais ou palavras bloqueados e, se pedido, os Shorts. */
    fun visible(list: List<Video>): List<Video> {
        val b = blocked.value
        // Blocked keys carry a prefix: "w:" for words and "c:" for channel URLs. Titles are
        // lowercased and words are used as stored.
        val words = b.filter { it.startsWith("w:") }.map { it.removePrefix("w:") }
        val hidden = notInterested.value
        val hideShorts = prefs.hideShorts
        return list.filterNot {
            it.id in hidden || "c:" + it.channelUrl in b ||
                (hideShorts && it.isShort) ||
                words.any { w -> it.title.lowercase().contains(w) }
        }
    }

    // ── inscrição ──

    fun toggleSubscribe(c: ChannelRef) {
        // The state is read at tap time, so the local change, the account mirror and the toast all
        // use the same direction.
        val on = c.url in subscribed.value
        viewModelScope.launch {
            if (on) graph.library.unsubscribe(c.url) else graph.library.subscribe(c)
        }
        // espelha a mudança na conta do YouTube; falha é ignorada.
        viewModelScope.launch { runCatching { graph.ytAccount.subscribe(c.url, !on) } }
        toast(if (on) "Inscrição cancelada" else "Inscrito em ${c.name}")
    }

    // ── assistir depois ──

    fun toggleWatchLater(v: Video) {
        val on = v.id in watchLaterIds.value
        viewModelScope.launch { graph.library.toggleFavorite(v.toTrack(), on) }
        // espelha na lista "Assistir depois" da conta do YouTube; falha é ignorada.
        viewModelScope.launch { runCatching { graph.ytAccount.setWatchLater(v.id, !on) } }
        toast(if (on) "Tirado de Assistir depois" else "Salvo em Assistir depois")
    }

    // ── like/dislike ──

    fun rate(id: String, like: Boolean) {
        val current = rating.value[id]
        // Tapping the same choice again clears it to null.
        val next = if (current == like) null else like   // toggle
        // The local mark changes before the account call; a failed call only shows a toast and
        // does not undo it.
        rating.value = rating.value + (id to next)
        // Sem conta a marca fica só local.
        if (!graph.ytAccount.loggedIn) {
            toast("Entre com sua conta em Você pra curtir no YouTube")
            return
        }
        viewModelScope.launch {
            runCatching { graph.ytAccount.rate(id, next) }
                .onFailure { toast("Não deu pra marcar: ${it.message}") }
        }
    }

    fun logout() {
        graph.ytAccount.logout()
        toast("Saiu da conta")
    }

    // ── conta do YouTube → inscrições locais ──

    /** Importa todos os canais inscritos na conta do YouTube para as inscrições locais. */
    fun importSubscriptions() {
        viewModelScope.launch {
            runCatching { graph.ytAccount.subscribedChannels() }
                .onSuccess { chans -> chans.forEach { graph.library.subscribe(it) }; toast("${chans.size} canais importados da conta") }
                .onFailure { toast("Não deu pra importar: ${it.message}") }
        }
    }

    fun notInterested(v: Video) {
        viewModelScope.launch { graph.library.setDisliked(v.toTrack(), true) }
        toast("Certo, esse não aparece mais")
    }

    fun blockChannel(v: Video) {
        val url = v.channelUrl ?: return
        viewModelScope.launch { graph.library.blockChannel(url, v.channel) }
        toast("Canal ${v.channel} bloqueado")
    }

    /**
     * Passes the word as given; nothing here trims it or rejects an empty one.
     */
    suspend fun bloquear(w: String) {
        graph.library.blockWord(w)
    }

    /**
     * Unblocks by the entity's key, not by any displayed text.
     */
    suspend fun desbloquear(b: BlockedEntity) {
        graph.library.unblock(b.key)
    }

    // ── ajustes: motor de download ──

    suspend fun atualizarYtDlp(channel: String) {
        // Only the exact string "nightly" passes true; any other channel value passes false.
        val r = runCatching { graph.ytdlp.update(channel == "nightly") }
        r.onSuccess { prefs.lastYtdlpUpdate = System.currentTimeMillis() }
        toast(r.fold({ it }, { "Não deu pra atualizar: ${it.message}" }))
    }

    // ── download ──

    /** Abre o diálogo de opções ou baixa direto no padrão, conforme a config; as opções valem pro lote inteiro. */
    fun download(tracks: List<Track>, title: String) {
        if (tracks.isEmpty()) return
        // The dialog gets the whole batch, and one choice of options applies to every track.
        if (prefs.askEveryTime) downloadRequest.value = DownloadRequest(tracks, title)
        else enqueue(tracks, DownloadOptions.defaults(prefs))
    }

    /** Enfileira as faixas com as opções escolhidas e lembra a escolha como padrão. */
    fun enqueue(tracks: List<Track>, options: DownloadOptions) {
        // Only the chosen kind's settings are saved; the other kind keeps its last values.
        prefs.lastKindVideo = options.video
        if (options.video) {
            prefs.videoHeight = options.videoHeight
            prefs.videoContainer = options.videoContainer
        } else {
            prefs.audioFormat = options.audioFormat
            prefs.audioKbps = options.audioKbps
        }
        viewModelScope.launch {
            graph.downloads.enqueue(tracks, options)
            toast(if (tracks.size == 1) "Download na fila: ${options.label}" else "${tracks.size} downloads na fila")
        }
    }

    /**
     * Same call the row's delete handler makes for unfinished downloads.
     */
    suspend fun removeDownload(d: DownloadEntity) {
        graph.downloads.remove(d, false)
    }

    /**
     * Suspends; the true flag is what separates this from removeDownload.
     */
    suspend fun removeDownloadWithFile(d: DownloadEntity) {
        graph.downloads.remove(d, true)
    }

    fun share(context: Context, title: String, url: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "$title\n$url")
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent.createChooser(send, "Compartilhar").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Texto compartilhado: abre playlist ou canal conforme o link, oferece baixar links sem id
     *  do YouTube, ou toca o vídeo. */
    fun handleSharedText(text: String, openPlaylist: (String) -> Unit, openChannel: (String) -> Unit) {
        val url = Regex("https?://\\S*[^\\s.,)]").find(text)?.value
        if (url == null) { toast("Não achei um link aí"); return }
        when {
            // A URL that has list= and also a video (watch?v= or youtu.be/) plays the video; only
            // a bare playlist link opens the playlist.
            url.contains("list=") && !url.contains("watch?v=") && !url.contains("youtu.be/") ->
                openPlaylist(url)                    // playlist pura
            url.contains(Regex("youtube\\.com/(@|channel/|c/|user/)")) ->
                openChannel(url)                     // canal
            else -> {
                val id = graph.youtube.videoId(url)
                if (id == null) {
                    // link sem id do YouTube → pede pra baixar, já na aba vídeo
                    val track = Track("ext-" + url.hashCode().toUInt().toString(16), url, url, "", 0L, null)
                    downloadRequest.value = DownloadRequest(listOf(track), "Link compartilhado", preferVideo = true)
                    return
                }
                // ?t=123 → começa nesse instante
                val startMs = Regex("[?&]t=(\\d+)").find(url)?.groupValues?.get(1)?.toLongOrNull()?.let { it * 1_000L } ?: -1L
                val track = Track(id, graph.youtube.watchUrl(id), "", "", 0L,
                    "https://i.ytimg.com/vi/$id/hqdefault.jpg")
                loadWatch(id, previewOf(track))
                player.playVideo(track, startMs = startMs)
                watchExpanded.value = true
            }
        }
    }
}
