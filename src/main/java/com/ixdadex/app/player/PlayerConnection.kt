package com.ixdadex.app.player

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.ixdadex.app.NxApp
import com.ixdadex.app.data.LibraryRepo
import com.ixdadex.app.data.Network
import com.ixdadex.app.data.Prefs
import com.ixdadex.app.data.Segment
import com.ixdadex.app.data.SubtitleTrack
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.hasOnlineVideo
import com.ixdadex.app.data.toMediaItem
import com.ixdadex.app.data.toTrack
import com.ixdadex.app.download.DownloadRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * O player do app visto de fora: um MediaController ligado ao [PlaybackService], onde o ExoPlayer
 * vive. Monta as faixas (cópia baixada primeiro), retoma de onde parou, grava histórico e
 * progresso, pula trechos do SponsorBlock, faz o autoplay, o repetir-1 e o timer pra dormir.
 */
class PlayerConnection(
    private val context: Context,
    private val scope: CoroutineScope,
    private val prefs: Prefs,
    private val downloads: DownloadRepo,
    private val network: Network,
    private val library: LibraryRepo,
) {
    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state

    /** O controller do serviço; null até conectar. */
    private val _player = MutableStateFlow<Player?>(null)
    val player: StateFlow<Player?> = _player

    private val _current = MutableStateFlow<Track?>(null)
    val current: StateFlow<Track?> = _current

    /** Posição atual em ms, atualizada enquanto toca. */
    private val _position = MutableStateFlow(0L)
    val position: StateFlow<Long> = _position

    /** Trechos do SponsorBlock do vídeo atual. */
    private val _segments = MutableStateFlow<List<Segment>>(emptyList())
    val segments: StateFlow<List<Segment>> = _segments

    /** Um evento por trecho pulado. */
    private val _skips = MutableSharedFlow<SkipEvent>(extraBufferCapacity = 4)
    val skips: SharedFlow<SkipEvent> = _skips

    private var controller: MediaController? = null
    private var connecting = false
    private val pending = ArrayList<(MediaController) -> Unit>()

    /** Altura escolhida à mão (0 = a padrão da conexão) e a legenda do vídeo atual. */
    private var quality = 0
    private var subtitle: SubtitleTrack? = null
    private var sleepJob: Job? = null
    private var sleepAtEnd = false
    private var ticker: Job? = null
    private var lastId: String? = null

    /** Liga ao serviço de reprodução; chamadas feitas antes ficam na fila até lá. */
    fun connect() {
        if (controller != null || connecting) return
        connecting = true
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            connecting = false
            val c = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller = c
            c.addListener(listener)
            _player.value = c
            pending.forEach { it(c) }
            pending.clear()
            sync(c)
        }, ContextCompat.getMainExecutor(context))
    }

    private fun withController(block: (MediaController) -> Unit) {
        val c = controller
        if (c != null) block(c) else { pending += block; connect() }
    }

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            sync(player)
            if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED) && player.playbackState == Player.STATE_ENDED) onEnded(player)
        }

        override fun onPlayerError(error: PlaybackException) {
            _state.value = _state.value.copy(error = "Não deu pra tocar: ${error.message ?: error.errorCodeName}")
        }

        override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
            // Timer "no fim deste vídeo": a passagem automática (a próxima faixa, ou a mesma no Repetir) é o fim.
            if (sleepAtEnd && reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) { controller?.pause(); sleepIn(0) }
        }
    }

    /** Copia o estado do controller pro [PlayerState]; numa faixa nova grava o histórico. */
    private fun sync(c: Player) {
        val item = c.currentMediaItem
        val track = item?.toTrack()
        val size = c.videoSize
        _state.value = _state.value.copy(
            current = track,
            isPlaying = c.isPlaying,
            isBuffering = c.playbackState == Player.STATE_BUFFERING,
            ended = c.playbackState == Player.STATE_ENDED,
            durationMs = c.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            queue = (0 until c.mediaItemCount).map { c.getMediaItemAt(it).toTrack() },
            index = if (c.mediaItemCount == 0) -1 else c.currentMediaItemIndex,
            repeatOne = c.repeatMode == Player.REPEAT_MODE_ONE,
            speed = c.playbackParameters.speed,
            live = item?.mediaMetadata?.extras?.getBoolean("live") == true || c.isCurrentMediaItemLive,
            aspect = if (size.height > 0 && size.width > 0) size.width * size.pixelWidthHeightRatio / size.height
                else _state.value.aspect,
        )
        _current.value = track
        _position.value = c.currentPosition
        if (c.isPlaying && ticker?.isActive != true) ticker = scope.launch { tick() }
        if (track?.id != lastId) {
            lastId = track?.id
            _segments.value = emptyList()
            if (track != null && track.id.isNotBlank()) onNewTrack(track)
        }
    }

    private fun onNewTrack(track: Track) {
        scope.launch {
            // Aberta sem detalhes (link compartilhado): título, canal, capa e duração vêm do vídeo.
            val t = if (track.title.isNotBlank()) track else runCatching {
                NxApp.graph.youtube.watch(track.id).video.toTrack().copy(localUri = track.localUri)
            }.getOrDefault(track)
            if (t != track && _current.value?.id == t.id) { _current.value = t; reload() }
            runCatching { library.recordPlay(t) }
        }
        if (!prefs.sponsorBlockOn || !track.hasOnlineVideo || _state.value.live) return
        scope.launch {
            val segs = runCatching { NxApp.graph.sponsorBlock.segments(track.id, prefs.sbCategories) }.getOrDefault(emptyList())
            if (_current.value?.id == track.id) _segments.value = segs
        }
    }

    /** Enquanto toca: posição, progresso salvo a cada ~5 s e o pulo dos trechos marcados. */
    private suspend fun tick() {
        var n = 0
        while (true) {
            val c = controller ?: return
            _position.value = c.currentPosition
            _segments.value.firstOrNull { c.currentPosition in it.startMs until it.endMs - 500 }?.let { seg ->
                c.seekTo(seg.endMs)
                _skips.tryEmit(SkipEvent(seg))
            }
            if (++n % 10 == 0) saveProgress(c)
            if (!c.isPlaying) { saveProgress(c); return }
            delay(500)
        }
    }

    private fun saveProgress(c: Player) {
        val t = _current.value ?: return
        val dur = c.duration
        if (_state.value.live || dur == C.TIME_UNSET || t.id.isBlank()) return
        val pos = c.currentPosition
        scope.launch { runCatching { library.saveProgress(t.id, pos, dur) } }
    }

    private fun onEnded(c: Player) {
        if (sleepAtEnd) { sleepAtEnd = false; sleepJob?.cancel(); _state.value = _state.value.copy(sleepAt = 0); return }
        val t = _current.value ?: return
        // Autoplay: no fim da fila, o primeiro sugerido que não é este vídeo.
        if (!prefs.autoplay || c.hasNextMediaItem() || c.repeatMode != Player.REPEAT_MODE_OFF) return
        if (!t.hasOnlineVideo || _state.value.live) return
        scope.launch {
            val next = runCatching { NxApp.graph.youtube.watch(t.id).related }.getOrDefault(emptyList())
                .firstOrNull { it.id != t.id && !it.isLive } ?: return@launch
            if (_current.value?.id == t.id && _state.value.ended) playVideo(next.toTrack())
        }
    }

    /** Altura de vídeo da conexão atual: Wi-Fi/cabo ou dados móveis. */
    fun defaultQuality(): Int = if (network.isOnWifi()) prefs.qualityWifi else prefs.qualityData

    private fun itemOf(t: Track, live: Boolean = false): MediaItem {
        // A cópia baixada vale mais que o stream.
        val local = if (t.localUri == null) downloads.localUris.value[t.id] else null
        val track = if (local != null) t.copy(localUri = local) else t
        val height = if (quality > 0) quality else defaultQuality()
        val item = track.toMediaItem(height, live, subtitle)
        // Ao vivo vem sem altura (ytlive://id): a imagem também é pedida, na altura da conexão.
        val uri = item.requestMetadata.mediaUri
        if (!live || uri?.scheme != "ytlive") return item
        val withHeight = uri.buildUpon().appendQueryParameter("v", height.toString()).build()
        return item.buildUpon().setUri(withHeight)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(withHeight).build()).build()
    }

    /** Toca um vídeo; [startMs] ≥ 0 manda começar ali, senão retoma de onde parou (prefs.resume). */
    fun playVideo(track: Track, live: Boolean = false, startMs: Long = -1L) =
        play(listOf(track), 0, live, startMs)

    fun playList(tracks: List<Track>, start: Int) = play(tracks, start, false, -1L)

    private fun play(tracks: List<Track>, start: Int, live: Boolean, startMs: Long) {
        if (tracks.isEmpty()) return
        quality = 0
        subtitle = null
        _state.value = _state.value.copy(subtitle = null, quality = 0, error = null)
        scope.launch {
            val first = tracks[start]
            val at = when {
                startMs >= 0 -> startMs
                live || !prefs.resume -> C.TIME_UNSET
                else -> runCatching { library.progressOf(first.id) }.getOrNull()
                    // Visto até o fim (gravado como a duração inteira) começa do zero.
                    ?.takeIf { it.positionMs in 1 until it.durationMs }?.positionMs ?: C.TIME_UNSET
            }
            val items = tracks.map { itemOf(it, live) }
            withController { c ->
                saveProgress(c)
                c.setMediaItems(items, start, at)
                c.setPlaybackSpeed(if (live) 1f else prefs.defaultSpeed)
                c.prepare()
                c.play()
            }
        }
    }

    fun addToQueue(t: Track) = withController { c ->
        if (c.mediaItemCount == 0) playVideo(t) else c.addMediaItem(itemOf(t))
    }

    fun playNext(t: Track) = withController { c ->
        if (c.mediaItemCount == 0) playVideo(t) else c.addMediaItem(c.currentMediaItemIndex + 1, itemOf(t))
    }

    fun toggle() = withController { c ->
        when {
            c.isPlaying -> c.pause()
            c.playbackState == Player.STATE_ENDED -> { c.seekTo(0); c.play() }
            c.playbackState == Player.STATE_IDLE -> { c.prepare(); c.play() }
            else -> c.play()
        }
    }

    fun pause() = withController { it.pause() }

    fun seekBy(deltaMs: Long) = withController { it.seekTo((it.currentPosition + deltaMs).coerceAtLeast(0)) }

    fun seekTo(ms: Long) = withController { it.seekTo(ms); _position.value = ms }

    /** Desliga a faixa de vídeo (só áudio / segundo plano) ou liga de volta. */
    fun setVideoEnabled(on: Boolean) = withController { c ->
        c.trackSelectionParameters = c.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !on).build()
    }

    fun dismissError() { _state.value = _state.value.copy(error = null) }

    fun stop() = withController { c ->
        saveProgress(c)
        c.stop()
        c.clearMediaItems()
        sleepIn(0)
    }

    /** Troca a faixa atual por outra montagem dela (legenda, altura), no mesmo ponto. */
    private fun reload() = withController { c ->
        val t = _current.value ?: return@withController
        val i = c.currentMediaItemIndex
        val pos = c.currentPosition
        c.replaceMediaItem(i, itemOf(t, _state.value.live))
        c.seekTo(i, pos)
        c.prepare()
    }

    fun setSubtitle(s: SubtitleTrack?) {
        subtitle = s
        _state.value = _state.value.copy(subtitle = s?.label)
        reload()
    }

    fun setQuality(height: Int) {
        quality = height
        _state.value = _state.value.copy(quality = height)
        reload()
    }

    fun setRepeatOne(on: Boolean) = withController {
        it.repeatMode = if (on) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    fun toggleRepeatOne() = setRepeatOne(!_state.value.repeatOne)

    fun setSpeed(s: Float) = withController { it.setPlaybackSpeed(s) }

    /** Timer pra dormir: 0 desliga, -1 pausa no fim deste vídeo, senão pausa daqui a [minutes]. */
    fun sleepIn(minutes: Int) {
        sleepJob?.cancel()
        sleepAtEnd = minutes < 0
        val s = _state.value
        val ms = when {
            minutes == 0 -> 0L
            minutes < 0 -> ((s.durationMs - _position.value) / s.speed.coerceAtLeast(0.25f)).toLong().coerceAtLeast(0)
            else -> minutes * 60_000L
        }
        _state.value = s.copy(sleepAt = if (minutes == 0) 0L else System.currentTimeMillis() + ms)
        if (minutes <= 0) return
        sleepJob = scope.launch {
            delay(ms)
            controller?.pause()
            _state.value = _state.value.copy(sleepAt = 0)
        }
    }
}
