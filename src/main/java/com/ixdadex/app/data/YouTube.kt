package com.ixdadex.app.data

import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.kiosk.KioskInfo
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType
import org.schabi.newpipe.extractor.stream.VideoStream
import kotlin.math.min

/**
 * Extração de vídeos do YouTube via NewPipeExtractor.
 *
 * Todas as chamadas bloqueiam a rede, então rodam dentro das funções suspend daqui
 * (que já entram em Dispatchers.IO).
 */
class YouTube(client: OkHttpClient) {

    private val yt = ServiceList.YouTube

    /**
     * Cache curto de StreamInfo por videoId. watch() e details() usam o mesmo StreamInfo,
     * então o vídeo é extraído uma vez só dentro da janela curta (20 min).
     */
    private val infoCache = LruCache<String, Pair<Long, StreamInfo>>(40)

    init {
        // NewPipe.init sets process-wide state, so creating another instance replaces the
        // downloader and locale for all extractor calls.
        NewPipe.init(
            NewPipeDownloader(client),
            Localization("pt", "BR"),
            ContentCountry("BR"),
        )
    }

    /** Extrai o id de qualquer URL/link do YouTube (ou null se não for). */
    fun videoId(url: String): String? =
        runCatching { yt.streamLHFactory.getId(url) }.getOrNull()

    fun watchUrl(id: String) = "https://www.youtube.com/watch?v=$id"

    /** [fresh] pula o cache e força uma nova extração. */
    fun streamInfoBlocking(id: String, fresh: Boolean = false): StreamInfo {
        // The timestamp is taken before the network call, so an entry's age counts from when the
        // request started, not from when extraction finished.
        val now = System.currentTimeMillis()
        if (!fresh) {
            // An entry older than 20 minutes is not removed here. It stays in the cache until this
            // method extracts the id again and overwrites it, or until LruCache evicts it once
            // more than 40 ids are held.
            infoCache.get(id)?.let { (at, info) ->
                if (now - at < 20L * 60_000) return info // 20 min
            }
        }
        val info = StreamInfo.getInfo(yt, watchUrl(id))
        // A fresh extraction also replaces the cached entry, so later non-fresh calls reuse it for
        // the next 20 minutes.
        infoCache.put(id, now to info)
        return info
    }

    /** Busca (vídeos, canais, playlists ou tudo) via o extractor, com paginação. */
    suspend fun search(query: String, kind: SearchKind, page: Page? = null): FeedPage = io {
        val type = when (kind) {
            SearchKind.TUDO -> "all"
            SearchKind.VIDEOS -> "videos"
            SearchKind.CANAIS -> "channels"
            SearchKind.PLAYLISTS -> "playlists"
        }
        // The empty string means no sort filter. Only one content filter is sent per search.
        val qh = yt.searchQHFactory.fromQuery(query, listOf(type), "")
        if (page == null) {
            val info = SearchInfo.getInfo(yt, qh)
            // An invalid next page becomes null, which callers see as the end of the results.
            FeedPage(info.relatedItems.mapNotNull { toFeed(it) }, info.nextPage.takeIf { Page.isValid(it) })
        } else {
            val more = SearchInfo.getMoreItems(yt, qh, page)
            FeedPage(more.items.mapNotNull { toFeed(it) }, more.nextPage.takeIf { Page.isValid(it) })
        }
    }

    /**
     * Sugestões de autocomplete da busca, direto do extractor.
     * Qualquer falha devolve lista vazia (sem sugestões, não erro).
     */
    suspend fun suggestions(query: String): List<String> = io {
        // Any exception from the extractor yields an empty list instead of an error.
        runCatching { yt.suggestionExtractor.suggestionList(query) }.getOrDefault(emptyList())
    }

    /** Itens de um "kiosk" do YouTube, com paginação. */
    suspend fun kiosk(id: String, page: Page? = null): FeedPage = io {
        // O link do kiosk vem da fábrica registrada no serviço para o id.
        val url = yt.kioskList.getListLinkHandlerFactoryByType(id).fromId(id).url
        if (page == null) {
            val info = KioskInfo.getInfo(yt, url)
            FeedPage(info.relatedItems.mapNotNull { toFeed(it) }, info.nextPage.takeIf { Page.isValid(it) })
        } else {
            val more = KioskInfo.getMoreItems(yt, url, page)
            FeedPage(more.items.mapNotNull { toFeed(it) }, more.nextPage.takeIf { Page.isValid(it) })
        }
    }

    /**
     * Uma página da playlist, com o cursor para a próxima.
     * Com [page] e [ref] informados, traz só a continuação do cursor; senão, carrega a
     * playlist do início pelo PlaylistInfo.
     */
    suspend fun playlist(
        url: String,
        page: Page? = null,
        ref: PlaylistRef? = null,
    ): PlaylistPage = io {
        // With a page but no ref, the page is ignored and the playlist reloads from the start.
        if (page != null && ref != null) {
            val more = PlaylistInfo.getMoreItems(yt, url, page)
            return@io PlaylistPage(
                ref,
                more.items.mapNotNull { toVideo(it) },
                more.nextPage.takeIf { Page.isValid(it) },
            )
        }
        val info = PlaylistInfo.getInfo(yt, url)
        PlaylistPage(
            PlaylistRef(
                url = url,
                title = info.name,
                uploader = cleanArtist(info.uploaderName.orEmpty()),
                thumb = bestThumb(info.thumbnails, null),
                count = info.streamCount,
            ),
            videos = info.relatedItems.mapNotNull { toVideo(it) },
            next = info.nextPage.takeIf { Page.isValid(it) },
        )
    }

    /**
     * Página do canal: banner, descrição e a primeira página de vídeos (aba "Vídeos" se
     * tiver; senão a aba "Lives"), com o link da aba para carregar mais.
     */
    suspend fun channel(url: String): ChannelPage = io {
        val info = ChannelInfo.getInfo(yt, url)
        val ref = ChannelRef(
            url = url,
            name = info.name,
            avatar = bestImage(info.avatars),
            subscribers = info.subscriberCount,
            verified = info.isVerified,
        )
        // The videos tab takes priority over livestreams. With neither, videos is empty and both
        // nextPage and videosTab are null.
        val videosTab = info.tabs.firstOrNull { "videos" in it.contentFilters }
            ?: info.tabs.firstOrNull { "livestreams" in it.contentFilters }
        // A failed tab fetch is swallowed, so the channel page still loads with no videos.
        val tabInfo = videosTab?.let { runCatching { ChannelTabInfo.getInfo(yt, it) }.getOrNull() }
        ChannelPage(
            ref = ref,
            banner = bestImage(info.banners),
            description = info.description.orEmpty(),
            videos = (tabInfo?.relatedItems?.filterIsInstance<StreamInfoItem>()
                ?.mapNotNull { toVideo(it) } ?: emptyList())
                // Vídeos sem avatar herdam o avatar do canal.
                .map { if (it.channelAvatar == null) it.copy(channelAvatar = ref.avatar) else it },
            next = tabInfo?.nextPage?.takeIf { Page.isValid(it) },
            tab = videosTab,
        )
    }

    /** Mais vídeos de uma aba de canal já aberta (link de channel() + cursor de onde parou). */
    suspend fun channelMore(
        tab: ListLinkHandler,
        page: Page?,
    ): Pair<List<Video>, Page?> = io {
        // page may be null, which is passed straight to the extractor.
        val more = ChannelTabInfo.getMoreItems(yt, tab, page)
        more.items.filterIsInstance<StreamInfoItem>().mapNotNull { toVideo(it) } to
            more.nextPage.takeIf { Page.isValid(it) }
    }

    /**
     * Tudo que a tela de player precisa, num pedido só: detalhe, descrição, capítulos,
     * legendas, recomendações e qualidades.
     */
    suspend fun watch(id: String): WatchInfo = io {
        val info = streamInfoBlocking(id)
        val video = Video(
            id = id,
            title = info.name,
            channel = cleanArtist(info.uploaderName.orEmpty()),
            channelUrl = info.uploaderUrl,
            channelAvatar = bestImage(info.uploaderAvatars),
            durationSec = info.duration,
            views = info.viewCount,
            uploadedText = info.textualUploadDate,
            uploadedAt = runCatching { info.uploadDate?.instant?.toEpochMilli() }.getOrNull(),
            thumb = bestThumb(info.thumbnails, id),
            isLive = info.streamType == StreamType.LIVE_STREAM || info.streamType == StreamType.AUDIO_LIVE_STREAM,
            isShort = runCatching { info.isShortFormContent }.getOrDefault(false),
            verified = info.isUploaderVerified,
        )
        WatchInfo(
            video = video,
            description = cleanDescription(info.description?.content.orEmpty(), info.description?.type ?: 0),
            likes = info.likeCount,
            subscribers = info.uploaderSubscriberCount,
            chapters = info.streamSegments.map { Chapter(it.title, it.startTimeSeconds, it.previewUrl) },
            subtitles = info.subtitles
                // Só as legendas VTT por URL.
                .filter { it.isUrl && it.extension == "vtt" }
                // Uma por idioma+tipo.
                .distinctBy { it.languageTag + it.isAutoGenerated }
                .map {
                    SubtitleTrack(
                        label = it.displayLanguageName +
                            if (it.isAutoGenerated) " (automática)" else "",
                        language = it.languageTag,
                        url = it.content,
                        mime = "text/vtt",
                        auto = it.isAutoGenerated,
                    )
                },
            related = info.relatedItems.filterIsInstance<StreamInfoItem>().mapNotNull { toVideo(it) },
            qualities = playableHeights(info),
            // HLS só quando vier preenchido.
            hlsUrl = info.hlsUrl?.takeIf { it.isNotBlank() },
            category = info.category.orEmpty(),
        )
    }

    /**
     * Alturas que o player consegue tocar: HTTP progressivo por URL, nunca AV1,
     * sem repetição e da maior para a menor.
     */
    private fun playableHeights(info: StreamInfo): List<Int> =
        info.videoOnlyStreams
            .filter {
                it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.isUrl &&
                    it.height > 0 && !isAv1(it.codec)
            }
            .map(::qualityOf)
            .distinct()
            .sortedDescending()

    /** Resolve a stream, o áudio e as qualidades via NewPipeExtractor. */
    suspend fun details(id: String): Details = io {
        val info = streamInfoBlocking(id)

        // Uma qualidade por altura, com o tamanho do MAIOR stream de cada altura.
        val qualities = info.videoOnlyStreams
            .filter {
                // Heights here are the raw stream height, not qualityOf, and neither isUrl nor AV1
                // is filtered out.
                it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.height > 0
            }
            .groupBy { it.height }
            .map { (height, same) -> VideoQuality(height, same.maxOf { s -> s.itagItem?.contentLength ?: 0L }) }
            .sortedByDescending { it.height }

        val audio = pickAudio(info, high = true)

        Details(
            track = Track(
                id = id,
                url = watchUrl(id),
                title = info.name,
                artist = cleanArtist(info.uploaderName.orEmpty()),
                durationSec = info.duration,
                thumb = bestThumb(info.thumbnails, id),
            ),
            videoQualities = qualities,
            bestAudioBytes = audio?.itagItem?.contentLength ?: 0L,
            bestAudioKbps = (audio?.averageBitrate ?: 0).let { if (it > 1000) it / 1000 else it },
        )
    }

    /** Converte um item de stream do YouTube em Video; null se a URL não tiver id. */
    private fun toVideo(item: StreamInfoItem): Video? {
        // Items whose URL yields no id return null and are dropped by each caller's mapNotNull.
        val videoId = videoId(item.url) ?: return null
        return Video(
            id = videoId,
            title = item.name,
            channel = cleanArtist(item.uploaderName.orEmpty()),
            channelUrl = item.uploaderUrl,
            channelAvatar = bestImage(item.uploaderAvatars),
            durationSec = item.duration,
            views = item.viewCount,
            uploadedText = item.textualUploadDate,
            uploadedAt = runCatching { item.uploadDate?.instant?.toEpochMilli() }.getOrNull(),
            thumb = bestThumb(item.thumbnails, videoId),
            isLive = item.streamType == StreamType.LIVE_STREAM || item.streamType == StreamType.AUDIO_LIVE_STREAM,
            isShort = runCatching { item.isShortFormContent }.getOrDefault(false) || "/shorts/" in item.url,
            verified = item.isUploaderVerified,
        )
    }

    /** Converte um item da busca/kiosk do YouTube no tipo genérico, conforme o que é. */
    private fun toFeed(item: InfoItem): FeedItem? = when (item) {
        is StreamInfoItem -> toVideo(item)?.let { FeedItem.V(it) }
        is ChannelInfoItem -> FeedItem.C(
            ChannelRef(
                url = item.url,
                name = item.name,
                avatar = bestImage(item.thumbnails),
                subscribers = item.subscriberCount,
                videos = item.streamCount,
                verified = item.isVerified,
            ),
        )
        is PlaylistInfoItem -> FeedItem.P(
            PlaylistRef(
                url = item.url,
                title = item.name,
                uploader = cleanArtist(item.uploaderName.orEmpty()),
                thumb = bestThumb(item.thumbnails, null),
                count = item.streamCount,
            ),
        )
        else -> null
    }

    /**
     * Every extractor call blocks on the network, so the public suspend functions wrap their work
     * here to move it off the caller's thread.
     */
    private suspend fun <T> io(block: () -> T) = withContext(Dispatchers.IO) { block() }

    companion object {
        // Canal de música vem como "Artista - Topic"; tira pra ficar só o nome.
        fun cleanArtist(name: String) = name.removeSuffix(" - Topic").trim()

        // Reconhece codecs AV1 pelo prefixo "av01".
        fun isAv1(codec: String?) = codec?.startsWith("av01") == true

        // Altura conceitual do stream: o menor lado quando há largura e altura
        // (vídeos verticais), senão a altura.
        fun qualityOf(s: VideoStream): Int =
            if (s.width > 0 && s.height > 0) min(s.width, s.height) else s.height

        // Maior imagem; sem nenhuma, cai no hqdefault do vídeo (quando há id).
        fun bestThumb(images: List<Image>, id: String?): String? =
            images.maxByOrNull { it.width.toLong() * it.height }?.url
                ?: id?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" }

        // Maior imagem; URLs que começam com "//" ganham o esquema https.
        fun bestImage(images: List<Image>?): String? =
            images
                ?.maxByOrNull { it.width.toLong() * it.height }
                ?.url
                ?.let { if (it.startsWith("//")) "https:$it" else it }

        /**
         * Converte a descrição HTML (type=1) em texto corrido: <br> vira quebra de linha,
         * as demais tags somem e as entidades comuns são decodificadas. Os outros tipos
         * passam direto.
         */
        private fun cleanDescription(text: String, type: Int): String {
            if (type != 1) return text
            return text
                .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
                .replace(Regex("<[^>]+>"), "")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&nbsp;", " ")
        }

        /**
         * Escolhe o áudio. Prefere a faixa ORIGINAL (não dublada; sem marcação também
         * conta); se nenhuma vier original, usa qualquer uma. Com [high] pega a de maior
         * bitrate; senão, a menor com pelo menos 48 kbps (ou a menor de todas).
         */
        fun pickAudio(info: StreamInfo, high: Boolean): AudioStream? {
            val progressive = info.audioStreams
                .filter { it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.isUrl }
            val original = progressive.filter {
                it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL
            }.ifEmpty { progressive }
            if (high) return original.maxByOrNull { maxOf(it.averageBitrate, it.bitrate) }
            // The two fields use different units, so 48 kbps is checked as averageBitrate >= 48 or
            // bitrate >= 48000. A stream reporting 0 for both fails, and the fallback below picks
            // the lowest one anyway.
            val acceptable = original.filter { it.averageBitrate >= 48 || it.bitrate >= 48_000 }
            return acceptable.minByOrNull { maxOf(it.averageBitrate, it.bitrate) }
                ?: original.minByOrNull { maxOf(it.averageBitrate, it.bitrate) }
        }
    }
}
