/*
 * Turns a YouTube id plus an optional height cap into a progressive stream URL with the headers to
 * send, caching results until shortly before the URL expires. resolve reads the id from the URI
 * host and the cap from `v`, checks the cache, then uses yt-dlp when forced, preferred in
 * settings, or when the id is in the broken set; otherwise it tries NewPipe and falls back to
 * yt-dlp on any failure. Both paths derive a content length (0 when unknown) and an expiry from
 * the URL's query. markBroken and forced resolves share the broken set, so later resolves of that
 * id skip NewPipe.
 */
package com.ixdadex.app.player

import android.net.Uri
import android.util.Log
import com.ixdadex.app.data.Prefs
import com.ixdadex.app.data.YouTube
import com.ixdadex.app.engine.YtDlp
import java.util.concurrent.ConcurrentHashMap
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper
import org.schabi.newpipe.extractor.stream.DeliveryMethod

/**
 * Resolve um id de YouTube em uma URL de stream progressiva, com os headers a usar nela.
 * - Padrão: NewPipeExtractor.
 * - Fallback / preferência do usuário: yt-dlp.
 */
class StreamResolver(
    private val youtube: YouTube,
    private val ytdlp: YtDlp,
    private val prefs: Prefs,
) {
    /**
     * Keys are "a:<id>" for audio or "v<height>:<id>" for video. Entries are replaced on the next
     * resolve or removed by markBroken; expired entries are skipped on lookup but stay in the map.
     */
    private val cache = ConcurrentHashMap<String, ResolvedStream>()
    private val broken = ConcurrentHashMap.newKeySet<String>()

    /** Marca os streams de um id como inválidos — próximo resolve cai no yt-dlp. */
    fun markBroken(id: String) {
        broken.add(id)
        // Both key forms end in ":<id>", so this drops the audio entry and every height cap for
        // the id.
        cache.keys.removeAll { it.endsWith(":$id") }
    }

    /**
     * O host do [uri] é o id; o parâmetro `v` é a altura máx do vídeo (sem ele = áudio).
     * @param forceYtDlp ignora o engine escolhido e a cache, e marca o id como quebrado.
     */
    fun resolve(uri: Uri, forceYtDlp: Boolean = false): ResolvedStream {
        val id = uri.host ?: throw IllegalStateException("link sem id: $uri")
        // A missing or non-numeric `v` gives null, which selects audio.
        val q = uri.getQueryParameter("v")?.toIntOrNull()
        // For example, host "abc" with v=720 gives "v720:abc".
        val key = (if (q != null) "v$q" else "a") + ":" + id

        val now = System.currentTimeMillis()
        if (!forceYtDlp) {
            cache[key]?.let { if (it.expiresAt > now) return it }
        }
        val stream = if (forceYtDlp || prefs.preferYtDlpPlayback || id in broken) {
            viaYtDlp(id, q)
        } else {
            // runCatching catches every exception, including the "no progressive stream" error
            // thrown below.
            runCatching { viaNewPipe(id, q) }
                .onFailure { Log.w(TAG, "NewPipe falhou em $id, indo pro yt-dlp", it) }
                .getOrElse { viaYtDlp(id, q) }
        }
        // The id is marked only if yt-dlp returned; if it threw, the id stays unmarked.
        if (forceYtDlp) broken.add(id)
        cache[key] = stream
        return stream
    }

    private fun viaNewPipe(id: String, videoHeight: Int?): ResolvedStream {
        val info = youtube.streamInfoBlocking(id)
        val s = if (videoHeight != null) {
            info.videoOnlyStreams
                .filter {
                    // AV1 is excluded, and so is any quality outside 1..cap.
                    it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP &&
                        it.isUrl &&
                        YouTube.run { qualityOf(it) } in 1..videoHeight &&
                        !YouTube.isAv1(it.codec)
                }
                // maior qualidade ≤ cap; dentro dela prefere MP4.
                .let { vids ->
                    val best = vids.maxOfOrNull { YouTube.run { qualityOf(it) } }
                    // For example, with a 720 cap and 360 WebM, 720 WebM and 720 MP4, best is 720
                    // and the MP4 is chosen. An empty list gives a null best, selects nothing, and
                    // reaches the throw.
                    vids.filter { YouTube.run { qualityOf(it) } == best }
                        .let { sel -> sel.firstOrNull { it.format == MediaFormat.MPEG_4 } ?: sel.firstOrNull() }
                }
        } else {
            YouTube.pickAudio(info, high = true)
        } ?: throw IllegalStateException("nenhum stream progressivo")

        val url = s.content
        // The `clen` query parameter wins, then a positive itag length; 0 means unknown.
        val clen = Uri.parse(url).getQueryParameter("clen")?.toLongOrNull()
            ?: s.itagItem?.contentLength?.takeIf { it > 0 }
            ?: 0L
        val (headers, webClient) = headersFor(url)
        return ResolvedStream(url, headers, clen, webClient, viaYtDlp = false, expiresAt = expiry(url))
    }

    private fun viaYtDlp(id: String, videoHeight: Int?): ResolvedStream {
        val format = if (videoHeight == null) {
            "bestaudio/best"
        } else {
            "bv*[height<=$videoHeight][vcodec!^=av01]/bv*[height<=$videoHeight]/b[height<=$videoHeight]/b"
        }
        val r = ytdlp.resolveBlocking(youtube.watchUrl(id), format)
        // Unlike the NewPipe path, yt-dlp's own length comes before `clen`.
        val clen = r.contentLength?.takeIf { it > 0 }
            ?: Uri.parse(r.url).getQueryParameter("clen")?.toLongOrNull() ?: 0L
        return ResolvedStream(
            url = r.url,
            headers = r.headers,
            contentLength = clen,
            webClient = false,
            viaYtDlp = true,
            muxed = r.muxed,
            expiresAt = expiry(r.url),
        )
    }

    private fun expiry(url: String): Long {
        val e = Uri.parse(url).getQueryParameter("expire")?.toLongOrNull()
        return if (e != null) {
            // `expire` is Unix seconds. For example, expire=1000 gives 1,000,000 ms minus 600,000,
            // which is 400,000, so the cache treats the URL as stale ten minutes early.
            e * 1000 - 10 * 60_000
        } else {
            // Without `expire`, the entry is assumed valid for one hour.
            System.currentTimeMillis() + 60 * 60_000
        }
    }

    companion object {
        private const val TAG = "StreamResolver"

        /**
         * Headers que o player deve usar para uma dada URL de stream.
         * Retorna (headers, webClient).
         */
        fun headersFor(url: String): Pair<Map<String, String>, Boolean> {
            val locale = NewPipe.getPreferredLocalization()
            return when {
                // URLs recognised as Android, iOS or visionOS client streams get that client's
                // User-Agent for the preferred localization and webClient = false; only the
                // fallback returns true.
                YoutubeParsingHelper.isAndroidStreamingUrl(url) -> mapOf(
                    "User-Agent" to YoutubeParsingHelper.getAndroidUserAgent(locale),
                ) to false
                YoutubeParsingHelper.isIosStreamingUrl(url) -> mapOf(
                    "User-Agent" to YoutubeParsingHelper.getIosUserAgent(locale),
                ) to false
                YoutubeParsingHelper.isVisionOsStreamingUrl(url) -> mapOf(
                    "User-Agent" to YoutubeParsingHelper.getVisionOsUserAgent(locale),
                ) to false
                // Fallback WEB: UA de Firefox com Origin/Referer do YouTube.
                else -> mapOf(
                    "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0",
                    "Origin" to "https://www.youtube.com",
                    "Referer" to "https://www.youtube.com/",
                ) to true
            }
        }
    }
}
