/*
 * Downloads a YouTube video, or only its audio, into the given working directory and returns the
 * finished file. download resolves the stream info, picks progressive streams with pickVideo and
 * pickAudio, and fetches them one after another through ChunkedDownloader, reporting a percentage
 * of the combined bytes. It then gathers the optional extras: cover, subtitles and SponsorBlock
 * kept intervals. ffmpeg builds the output from the videoArgs or audioArgs lists through
 * runWithFallback, which retries without extras when the first run fails. concatKeep trims to the
 * kept intervals, on the source before conversion for audio and on the muxed file after it for
 * video.
 */
package com.ixdadex.app.download

import android.net.Uri
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.YouTube
import com.ixdadex.app.engine.FFmpegRunner
import com.ixdadex.app.player.StreamResolver
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.Stream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Downloader nativo:
 *
 *  1. NewPipeExtractor resolve o vídeo e lista os streams do próprio YouTube;
 *  2. baixa-se os streams progressivos escolhidos;
 *  3. o FFmpeg faz o remux/conversão (áudio, vídeo+áudio, capa, legendas,
 *     metadados).
 *
 * Tudo fica no diretório de trabalho recebido em download().
 */
class NativeYouTubeDownloader(
    private val youtube: YouTube,
    private val http: OkHttpClient,
    private val ffmpeg: FFmpegRunner,
) {
    /**
     * Shares the injected OkHttpClient and is used only for the media streams; cover, subtitles
     * and SponsorBlock calls go through http directly.
     */
    private val chunked = ChunkedDownloader(http)
    // Capa quadrada via corte do centro da imagem.
    private val squareCrop = "crop='min(iw,ih)':'min(iw,ih)'"

    /**
     * The progress callback gets -1 for indeterminate steps, then values from 0 to 100 with a
     * stage label. It throws through error() when a needed audio stream or a requested video
     * quality is missing.
     */
    suspend fun download(
        id: String,
        track: Track,
        opts: DownloadOptions,
        dir: File,
        onProgress: (Float, String) -> Unit,
    ): File {
        onProgress(-1f, "Preparando")
        // streamInfoBlocking blocks, so it runs on the IO dispatcher.
        val info = withContext(Dispatchers.IO) { youtube.streamInfoBlocking(id, true) }
        val title = info.name.ifBlank { track.title }
        val uploader = YouTube.cleanArtist(info.uploaderName ?: "").ifBlank { track.artist }
        // Duration in seconds: it drives ffmpeg progress and the SponsorBlock tail interval, and
        // keptIntervals returns null when it is 0 or less.
        val duration = info.duration.toDouble()

        // áudio separado só quando o vídeo escolhido não traz áudio junto
        val video = if (opts.video) pickVideo(info, opts) else null
        // A combined video stream carries its own audio, so audio stays null. aFile is then null
        // and videoArgs maps the optional audio of input 0.
        val audio = if (video == null || video.isVideoOnly) {
            pickAudio(info, opts)
                ?: error("esse vídeo não tem áudio disponível")
        } else {
            null
        }
        // This runs after the audio pick, so a video with neither usable video nor audio reports
        // the audio message.
        if (opts.video && video == null) error("nenhuma qualidade de vídeo disponível")

        // ── download dos streams, um após o outro ──
        val vFile = video?.let { File(dir, "video.${extOf(it)}") }
        val aFile = audio?.let { File(dir, "audio.${extOf(it)}") }
        val pairs = listOfNotNull(
            video?.let { it to File(dir, "video.${extOf(it)}") },
            audio?.let { it to File(dir, "audio.${extOf(it)}") },
        )
        // Unknown lengths count as 0, and the floor of 1 avoids dividing by zero. For example, 30
        // MB of video plus 5 MB of audio makes 35 MB, and after 7 MB the bar shows 20%.
        val totalBytes = pairs.sumOf { (s, _) -> lengthOf(s) }.coerceAtLeast(1L)
        // One counter spans both streams, so the percentage covers the combined download rather
        // than restarting for each file.
        val downloaded = AtomicLong(0)
        var lastTick = 0L
        for ((s, f) in pairs) {
            val (headers, webClient) = StreamResolver.headersFor(s.content)
            // lengthOf may be 0 here when neither clen nor the itag gives a size.
            chunked.download(s.content, headers, webClient, lengthOf(s), f) { delta ->
                val total = downloaded.addAndGet(delta)
                val now = System.currentTimeMillis()
                // Sends at most one progress update per 400 ms.
                if (now - lastTick > 400) {
                    lastTick = now
                    onProgress((total * 100f / totalBytes).coerceIn(0f, 100f), "Baixando")
                }
            }
        }

        // ── auxiliares (capa, legendas, trechos patrocinados) ──
        // a capa fica de fora no vídeo com SponsorBlock e quando o áudio de
        // saída é .opus
        val cover = if (opts.embedThumb && (!(opts.video && opts.sponsorBlock))) {
            // audio!! holds here: when opts.video is false, audio was picked because video is
            // null. With video on, the || short-circuits before touching it. Opus output gets no
            // cover.
            val coverSafe = opts.video || outputAudioExt(opts, audio!!) != "opus"
            if (coverSafe) fetchCover(id, info, File(dir, "cover.jpg")) else null
        } else {
            null
        }
        val subs = if (opts.video && opts.embedSubs) fetchSubs(info, dir) else emptyList()
        // remover patrocínio + corte manual ao mesmo tempo: o corte manual já
        // decide o recorte e o SponsorBlock é pulado
        val keep = if (opts.sponsorBlock && opts.cutStart.isBlank() && opts.cutEnd.isBlank()) {
            // A null result means there is nothing to trim, and it covers both no segments and any
            // request failure.
            keptIntervals(id, duration, opts.video)
        } else {
            null
        }

        // ── remux / conversão ──
        // audio_cut.* só existe quando o SponsorBlock achou trechos para recortar
        val safe = title.replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), "_").trim().take(150)
            .ifBlank { id }
        // In videoArgs these flags go before each media -i, so they act as input seeking.
        val cut = cutArgs(opts)

        if (opts.video) {
            // Non-null: opts.video with no video already threw above.
            val v = vFile!!
            val a = aFile
            val ext = opts.videoContainer
            // With kept intervals, the remux goes to merged.ext first, and concatKeep then writes
            // the final sanitized name.
            val out = File(dir, "${if (keep != null) "merged" else safe}.$ext")
            // Tells runWithFallback whether a retry without extras would build different
            // arguments.
            val hasExtras = cover != null || subs.isNotEmpty()
            val stage = if (a != null) "Juntando vídeo e áudio" else "Finalizando"
            runWithFallback(
                build = { withExtras -> videoArgs(
                    v, a, out, ext, if (withExtras) cover else null,
                    if (withExtras) subs else emptyList(), cut, title, uploader, track.url,
                ) },
                hasExtras = hasExtras, duration = duration, stage = stage,
                onProgress = onProgress,
            )
            return if (keep != null) concatKeep(out, keep, File(dir, "$safe.$ext"), duration, onProgress) else out
        }

        // áudio
        var src = aFile!!
        // Audio is trimmed on the downloaded source by stream copy. audio_cut keeps the source
        // extension, so its container matches.
        if (keep != null) {
            val cutSrc = File(dir, "audio_cut.${src.extension}")
            src = concatKeep(src, keep, cutSrc, duration, onProgress)
        }
        val ext = outputAudioExt(opts, audio!!)
        val out = File(dir, "$safe.$ext")
        runWithFallback(
            build = { withExtras -> audioArgs(
                src, out, opts, audio, ext, if (withExtras) cover else null,
                cut, title, uploader, track.url,
            ) },
            hasExtras = cover != null, duration = duration, stage = "Convertendo áudio",
            onProgress = onProgress,
        )
        return out
    }

    /** tenta o remux com todos os extras (capa + legendas); se isso falhar,
     *  entrega o vídeo/áudio sem eles — perder a capa embutida é aceitável,
     *  perder o download inteiro não. */
    private suspend fun runWithFallback(
        build: (withExtras: Boolean) -> List<String>,
        hasExtras: Boolean, duration: Double, stage: String,
        onProgress: (Float, String) -> Unit,
    ) {
        try {
            ffmpeg.run(build(true), duration) { onProgress(it, stage) }
        } catch (e: FFmpegRunner.Failed) {
            // Without extras, build(false) would repeat the same command, so the first failure is
            // rethrown. A failure on the retry also propagates.
            if (!hasExtras) throw e
            ffmpeg.run(build(false), duration) { onProgress(it, stage) }
        }
    }

    // ── escolha de streams ───────────────────────────────────────────────

    private fun <T : Stream> progressive(list: List<T>): List<T> =
        list.filter { it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.isUrl }

    /** melhor áudio progressivo: em contêiner MP4 privilegia m4a
     *  (copiável sem reencode). */
    private fun pickAudio(info: StreamInfo, opts: DownloadOptions): AudioStream? {
        // Keeps original-language or untyped tracks over dubbed or descriptive ones, and uses
        // every progressive track when none are original.
        val all = progressive(info.audioStreams)
        val original = all.filter { it.audioTrackType == AudioTrackType.ORIGINAL || it.audioTrackType == null }
        val pool = original.ifEmpty { all }
        val m4a = pool.filter { it.format == MediaFormat.M4A }
        val opus = pool.filter { it.format == MediaFormat.WEBMA_OPUS || it.format == MediaFormat.WEBMA }
        return when {
            // For MP4 video or m4a output, M4A is preferred; for opus output, the WebM audio
            // formats are. When the preferred group is empty, the best of the whole pool is used.
            opts.video && opts.videoContainer == "mp4" -> pickAudioBest(m4a) ?: pickAudioBest(pool)
            !opts.video && opts.audioFormat == "m4a" -> pickAudioBest(m4a) ?: pickAudioBest(pool)
            !opts.video && opts.audioFormat == "opus" -> pickAudioBest(opus) ?: pickAudioBest(pool)
            else -> pickAudioBest(pool)
        }
    }

    /**
     * The score is the larger of averageBitrate and bitrate/1000. For example, averageBitrate 0
     * with bitrate 160000 scores 160, so such a stream still ranks.
     */
    private fun pickAudioBest(list: List<AudioStream>): AudioStream? =
        list.maxByOrNull { it.averageBitrate.coerceAtLeast(it.bitrate / 1000) }

    private fun pickVideo(info: StreamInfo, opts: DownloadOptions): VideoStream? {
        val videoOnly = progressive(info.videoOnlyStreams)
        val combined = progressive(info.videoStreams)
        // prefere os streams só de vídeo (juntados depois ao áudio)
        val pool = (if (videoOnly.isNotEmpty()) videoOnly else combined).filter { it.height > 0 }
        if (pool.isEmpty()) return null
        // A height of 0 or less means no cap.
        val maxHeight = opts.videoHeight.takeIf { it > 0 } ?: Int.MAX_VALUE
        // a melhor altura que não passa do pedido; sem nada abaixo, o menor
        // disponível
        val capped = pool.filter { it.height <= maxHeight }
            .ifEmpty { listOf(pool.minByOrNull { it.height }!!) }
        val top = capped.maxOf { it.height }
        val candidates = capped.filter { it.height == top }
        val preferFormat = if (opts.videoContainer == "mp4") MediaFormat.MPEG_4 else MediaFormat.WEBM
        // Among the tallest candidates, the one in the container's own format with the highest
        // bitrate wins. Otherwise the highest bitrate of any format wins.
        return candidates.filter { it.format == preferFormat }.maxByOrNull { it.bitrate }
            ?: candidates.maxByOrNull { it.bitrate }
    }

    /**
     * Both WebM audio variants are saved as .webm. Other formats use their own suffix, or bin when
     * there is no format.
     */
    private fun extOf(s: Stream): String = when (s.format) {
        MediaFormat.M4A -> "m4a"
        MediaFormat.MPEG_4 -> "mp4"
        MediaFormat.WEBMA -> "webm"
        MediaFormat.WEBMA_OPUS -> "webm"
        MediaFormat.WEBM -> "webm"
        else -> s.format?.suffix ?: "bin"
    }

    /** tamanho do stream: primeiro o parâmetro `clen` da URL, depois o
     *  content-length do itag. */
    private fun lengthOf(s: Stream): Long {
        // The clen query parameter comes first, then a positive itag content length, and 0 when
        // neither is known.
        Uri.parse(s.content).getQueryParameter("clen")?.toLongOrNull()?.let { return it }
        return s.itagItem?.contentLength?.takeIf { it > 0 } ?: 0L
    }

    private fun isAac(s: AudioStream) = s.format == MediaFormat.M4A

    /**
     * outputAudioExt only yields m4a, mp3 or opus. The default keeps the source's family, AAC as
     * m4a and anything else as opus, so audioArgs can stream-copy.
     */
    private fun outputAudioExt(opts: DownloadOptions, src: AudioStream): String = when (opts.audioFormat) {
        "m4a" -> "m4a"
        "mp3" -> "mp3"
        "opus" -> "opus"
        else -> if (isAac(src)) "m4a" else "opus"
    }

    // ── montagem dos argumentos do ffmpeg ────────────────────────────────

    private fun cutArgs(opts: DownloadOptions): List<String> {
        // The trimmed strings go to ffmpeg as given. The list is empty when both fields are blank.
        val a = mutableListOf<String>()
        if (opts.cutStart.isNotBlank()) { a.add("-ss"); a.add(opts.cutStart.trim()) }
        if (opts.cutEnd.isNotBlank()) { a.add("-to"); a.add(opts.cutEnd.trim()) }
        return a
    }

    /**
     * -map_metadata -1 drops all source tags before title, artist and the source URL (as comment)
     * are set.
     */
    private fun meta(title: String, artist: String, url: String) = listOf(
        "-map_metadata", "-1", "-metadata", "title=$title",
        "-metadata", "artist=$artist", "-metadata", "comment=$url",
    )

    private fun audioArgs(
        src: File, out: File, opts: DownloadOptions, audio: AudioStream, ext: String,
        cover: File?, cut: List<String>, title: String, artist: String, url: String,
    ): List<String> {
        val a = mutableListOf<String>()
        a.addAll(cut)
        a.add("-i"); a.add(src.absolutePath)
        if (cover != null) { a.add("-i"); a.add(cover.absolutePath) }
        // Input 0 is the audio and input 1 the cover. Only the first audio stream and the cover's
        // first stream are mapped.
        a.add("-map"); a.add("0:a:0")
        if (cover != null) { a.add("-map"); a.add("1:0") }
        when (ext) {
            "mp3" -> {
                // MP3 is always re-encoded at the chosen bitrate with ID3v2.3 tags. The cover
                // becomes a center-cropped square JPEG marked as the attached picture.
                a.addAll(listOf("-c:a", "libmp3lame", "-b:a", "${opts.audioKbps}k",
                    "-id3v2_version", "3"))
                if (cover != null) a.addAll(listOf(
                    "-c:v", "mjpeg", "-filter:v", squareCrop, "-disposition:v:0", "attached_pic",
                    "-metadata:s:v", "title=Album cover", "-metadata:s:v", "comment=Cover (front)",
                ))
            }
            "m4a" -> {
                // AAC is copied, and any other source is re-encoded to AAC at 256k. faststart
                // places the index at the front of the file.
                a.addAll(if (isAac(audio)) listOf("-c:a", "copy") else listOf("-c:a", "aac", "-b:a", "256k"))
                if (cover != null) a.addAll(listOf("-c:v", "mjpeg", "-filter:v", squareCrop, "-disposition:v:0", "attached_pic"))
                a.addAll(listOf("-movflags", "+faststart"))
            }
            else -> a.addAll(if (isAac(audio)) listOf("-c:a", "libopus", "-b:a", "160k") else listOf("-c:a", "copy"))
        }
        a.addAll(meta(title, artist, url))
        a.add(out.absolutePath)
        return a
    }

    private fun videoArgs(
        v: File, a: File?, out: File, ext: String, cover: File?,
        subs: List<Pair<File, String>>,
        cut: List<String>, title: String, artist: String, url: String,
    ): List<String> {
        val args = mutableListOf<String>()
        // idx follows the order of the -i flags, so each stored index equals ffmpeg's input
        // number. For example, video, audio, an MP4 cover and two subtitles get inputs 0 to 4.
        var idx = 0
        args.addAll(cut); args.add("-i"); args.add(v.absolutePath); val vIdx = idx++
        var aIdx = -1
        // The same cut goes before the audio input, so both inputs seek to the same range. The
        // cover and subtitles are not cut.
        if (a != null) { args.addAll(cut); args.add("-i"); args.add(a.absolutePath); aIdx = idx++ }
        // a capa só entra como stream no mp4; no mkv ela vai como anexo
        var coverIdx = -1
        if (cover != null && ext == "mp4") { args.add("-i"); args.add(cover.absolutePath); coverIdx = idx++ }
        val subIdx = mutableListOf<Int>()
        for ((sf, _) in subs) { args.add("-i"); args.add(sf.absolutePath); subIdx.add(idx++) }

        args.add("-map"); args.add("$vIdx:v:0")
        // With no separate audio, the audio comes from the video input, and the trailing ? lets
        // ffmpeg go on if that input has none.
        args.add("-map"); args.add(if (aIdx >= 0) "$aIdx:a:0" else "0:a:0?")
        if (coverIdx >= 0) { args.add("-map"); args.add("$coverIdx:0") }
        subIdx.forEach { args.add("-map"); args.add("$it:0") }

        args.addAll(listOf("-c:v:0", "copy", "-c:a", "copy"))
        // In MP4, the cover is the second video stream, encoded as MJPEG and flagged as the
        // attached picture, while stream 0 is copied.
        if (coverIdx >= 0) args.addAll(listOf("-c:v:1", "mjpeg", "-disposition:v:1", "attached_pic"))
        if (subs.isNotEmpty()) {
            // The VTT inputs are converted to mov_text for MP4 and to srt otherwise. Language tags
            // follow the subs order, which matches the output subtitle indexes.
            args.addAll(listOf("-c:s", if (ext == "mp4") "mov_text" else "srt"))
            subs.forEachIndexed { i, (_, lang) ->
                args.add("-metadata:s:s:$i"); args.add("language=$lang")
            }
        }
        // mkv: a capa vira anexo em vez de stream de vídeo
        if (cover != null && ext == "mkv") {
            // Sets the MIME type and file name on the first attachment stream, which is the only
            // one added.
            args.addAll(listOf("-attach", cover.absolutePath, "-metadata:s:t:0",
                "mimetype=image/jpeg", "-metadata:s:t:0", "filename=cover.jpg"))
        }
        if (ext == "mp4") args.addAll(listOf("-movflags", "+faststart"))
        args.addAll(meta(title, artist, url))
        args.add(out.absolutePath)
        return args
    }

    // ── SponsorBlock / trechos ───────────────────────────────────────────

    /** mantém só os intervalos de [keep] (concat demuxer, sem reencode). */
    private suspend fun concatKeep(
        src: File, keep: List<Pair<Double, Double>>, out: File, duration: Double,
        onProgress: (Float, String) -> Unit,
    ): File {
        // The same source file is listed once per kept interval with its inpoint and outpoint. For
        // example, keeping (0,30) and (45,120) writes two entries.
        val list = File(src.parentFile, "keep.ffconcat")
        val body = buildString {
            appendLine("ffconcat version 1.0")
            for ((s, e) in keep) {
                // Each single quote is closed, escaped and reopened so the quoted path stays
                // intact in the ffconcat list.
                val path = src.absolutePath.replace("'", "'\\''")
                appendLine("file '$path'")
                appendLine("inpoint $s")
                appendLine("outpoint $e")
            }
        }
        list.writeText(body)
        // -safe 0 allows the absolute path, -map 0 keeps every stream, and -c copy avoids
        // re-encoding.
        ffmpeg.run(
            listOf("-f", "concat", "-safe", "0", "-i", list.absolutePath,
                "-map", "0", "-c", "copy", out.absolutePath),
            duration,
        ) { onProgress(it, "Cortando trechos") }
        return out
    }

    /** intervalos a MANTER após remover patrocínio, música off-topic etc.
     *  (null = nada a remover, ou a API não respondeu). */
    private suspend fun keptIntervals(id: String, duration: Double, video: Boolean): List<Pair<Double, Double>>? =
        withContext(Dispatchers.IO) {
            if (duration <= 0) return@withContext null
            // Video keeps off-topic music sections; audio-only downloads also remove them.
            val cats = if (video) "[\"sponsor\",\"selfpromo\",\"interaction\"]"
                       else "[\"music_offtopic\",\"sponsor\",\"selfpromo\",\"interaction\"]"
            val url = "https://sponsor.ajay.app/api/skipSegments" +
                "?videoID=$id&categories=" + Uri.encode(cats)
            // An exception, a non-2xx status or a missing body all give null.
            val body = runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (!r.isSuccessful) null else r.body?.string()
                }
            }.getOrNull() ?: return@withContext null
            // Each entry's segment array holds the start and end in seconds. Any parse error gives
            // null, and the segments are then sorted by start.
            val segs = runCatching {
                val arr = JSONArray(body)
                (0 until arr.length()).map { i ->
                    val seg = arr.getJSONObject(i).getJSONArray("segment")
                    seg.getDouble(0) to seg.getDouble(1)
                }
            }.getOrNull()?.sortedBy { it.first } ?: return@withContext null
            if (segs.isEmpty()) return@withContext null
            val keep = mutableListOf<Pair<Double, Double>>()
            // The cursor walks the sorted segments, keeping gaps longer than 0.5 s. For duration
            // 300 and segments (10,40), (35,60) and (250,300), this keeps (0,10) and (60,250), and
            // no tail remains.
            var cursor = 0.0
            for ((s, e) in segs) {
                if (s > cursor + 0.5) keep.add(cursor to s)
                cursor = maxOf(cursor, e)
            }
            if (duration > cursor + 0.5) keep.add(cursor to duration)
            // When the segments cover everything, the empty list becomes null, so no trim happens.
            keep.ifEmpty { null }
        }

    // ── capa e legendas ──────────────────────────────────────────────────

    private suspend fun fetchCover(id: String, info: StreamInfo, dest: File): File? =
        withContext(Dispatchers.IO) {
            // Tries maxresdefault, then the bestThumb choice, then hqdefault. listOfNotNull drops
            // a null bestThumb, and distinct avoids requesting one URL twice.
            val candidates = listOfNotNull(
                "https://i.ytimg.com/vi/$id/maxresdefault.jpg",
                YouTube.bestThumb(info.thumbnails, id),
                "https://i.ytimg.com/vi/$id/hqdefault.jpg",
            ).distinct()
            for (url in candidates) {
                val ok = runCatching {
                    http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                        if (!r.isSuccessful) return@use false
                        val bytes = r.body?.bytes() ?: return@use false
                        // descarta respostas pequenas demais para serem uma capa
                        if (bytes.size < 2000) return@use false
                        dest.writeBytes(bytes); true
                    }
                }.getOrDefault(false)
                // The first success wins, and dest is written only by a success.
                if (ok) return@withContext dest
            }
            null
        }

    private suspend fun fetchSubs(info: StreamInfo, dir: File): List<Pair<File, String>> =
        withContext(Dispatchers.IO) {
            // Only VTT subtitles with a direct URL are considered.
            val subs = info.subtitles.filter { it.format == MediaFormat.VTT && it.isUrl }
            // Yields at most one Portuguese and one English file, in that order, each with a
            // three-letter language tag for ffmpeg. The prefix match lets pt-BR count as pt.
            listOf("pt" to "por", "en" to "eng").mapNotNull { (code, lang) ->
                val match = subs.filter { it.languageTag.startsWith(code) }
                    .let { it.firstOrNull { s -> !s.isAutoGenerated } ?: it.firstOrNull() }
                    ?: return@mapNotNull null
                val f = File(dir, "sub_$code.vtt")
                // Any failure, including a missing body, is caught, and that language is skipped.
                runCatching {
                    http.newCall(Request.Builder().url(match.content).build()).execute().use { r ->
                        if (!r.isSuccessful) return@use null
                        f.writeBytes(r.body!!.bytes())
                        f to lang
                    }
                }.getOrNull()
            }
        }
}
