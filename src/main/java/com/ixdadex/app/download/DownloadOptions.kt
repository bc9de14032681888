/*
 * Holds every user choice for one download and turns it into a yt-dlp request. Options are stored
 * as JSON through toJson and fromJson, which use the same keys and defaults. defaults fills a new
 * set from Prefs. label gives a short summary, and buildRequest adds command-line options that
 * depend on the video or audio mode, the cut bounds and the downloader choice. isValidTime is the
 * check for user-typed cut times.
 */
package com.ixdadex.app.download

import com.ixdadex.app.data.Prefs
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.util.Locale
import org.json.JSONObject

/** Conjunto completo de opções de um download. Serializado em JSON para persistir. */
data class DownloadOptions(
    val video: Boolean,
    val audioFormat: String = "mp3",     // mp3 | m4a | opus | original (modo áudio)
    val audioKbps: Int = 320,            // modo áudio (MP3)
    val videoHeight: Int = 1080,         // modo vídeo: 0 = melhor
    val videoContainer: String = "mp4",  // modo vídeo
    val embedThumb: Boolean = true,
    val embedSubs: Boolean = false,      // só vídeo
    val sponsorBlock: Boolean = false,   // só YouTube
    val aria2: Boolean = false,
    val cutStart: String = "",           // "00:00:30" ou "" = início
    val cutEnd: String = "",             // "00:04:00" ou "" = fim
) {
    /**
     * Writes all eleven fields under the same keys that fromJson reads back.
     */
    fun toJson(): String = JSONObject()
        .put("video", video)
        .put("audioFormat", audioFormat)
        .put("audioKbps", audioKbps)
        .put("videoHeight", videoHeight)
        .put("videoContainer", videoContainer)
        .put("embedThumb", embedThumb)
        .put("embedSubs", embedSubs)
        .put("sponsorBlock", sponsorBlock)
        .put("aria2", aria2)
        .put("cutStart", cutStart)
        .put("cutEnd", cutEnd)
        .toString()

    /** Rótulo curto para a lista (ex.: "MP3 320 kbps" / "1080p MP4"). */
    val label: String get() = buildString {
        if (video) {
            // A height of 0 means no height cap, so the label shows "Melhor"; for example, 720
            // with "mkv" gives "720p MKV".
            append(if (videoHeight == 0) "Melhor" else "${videoHeight}p")
            append(' ').append(videoContainer.uppercase())
        } else {
            // Only mp3 shows the bitrate, so 192 gives "MP3 192 kbps"; other formats are
            // upper-cased, so "opus" gives "OPUS".
            when (audioFormat) {
                "mp3" -> append("MP3 ").append(audioKbps).append(" kbps")
                "original" -> append("Áudio original")
                else -> append(audioFormat.uppercase())
            }
        }
        // Either bound being non-blank marks the download as a cut, matching the condition in
        // buildRequest.
        if (cutStart.isNotBlank() || cutEnd.isNotBlank()) append(" · trecho")
    }

    /** Monta a requisição do yt-dlp para esta combinação. */
    fun buildRequest(url: String, dir: File, isYouTube: Boolean): YoutubeDLRequest {
        val req = YoutubeDLRequest(url)
        // Nome do arquivo: título limitado a 150 bytes.
        req.addOption("-o", File(dir, "%(title).150B.%(ext)s").absolutePath)
        req.addOption("--no-playlist")
        req.addOption("--no-mtime")
        req.addOption("--no-warnings")
        // Metadados: injeta título/artista/álbum e limpa o sufixo " - Topic" dos canais de álbum do YouTube.
        req.addOption("--embed-metadata")
        // Puts the artist, or the uploader when there is no artist, into meta_artist so the
        // replace step below has a value to edit.
        req.addOption("--parse-metadata", "%(artist,uploader)s:%(meta_artist)s")
        // addCommands passes the three arguments in order; the escaped dollar sign anchors the
        // regex so " - Topic" is removed only at the end.
        req.addCommands(listOf("--replace-in-metadata", "meta_artist", " - Topic\$", ""))

        if (video) {
            // For example, 720 gives "[height<=720]"; 0 leaves the filter empty, so any height is
            // allowed.
            val h = if (videoHeight > 0) "[height<=$videoHeight]" else ""
            // Prioriza vídeo mp4 + áudio m4a; senão, a melhor combinação disponível.
            if (videoContainer == "mp4") {
                // Tries the selectors left to right: mp4 video with m4a audio, then any video with
                // any audio, then a single combined file, each height-capped, and finally the best
                // file with no cap.
                req.addOption("-f", "bv*${h}[ext=mp4]+ba[ext=m4a]/bv*$h+ba/b$h/b")
                req.addOption("--merge-output-format", "mp4")
            } else {
                // Any container other than "mp4" takes this branch and is merged as mkv.
                req.addOption("-f", "bv*$h+ba/b$h/b")
                req.addOption("--merge-output-format", "mkv")
            }
            if (embedThumb) req.addOption("--embed-thumbnail")
            if (embedSubs) {
                req.addOption("--write-subs")
                req.addOption("--write-auto-subs")
                req.addOption("--sub-langs", "pt.*,en.*,-live_chat")
                req.addOption("--embed-subs")
            }
            // SponsorBlock remove trechos de patrocínio/selfpromo.
            if (sponsorBlock && isYouTube) req.addOption(
                "--sponsorblock-remove", "sponsor,selfpromo,interaction",
            )
        } else {
            // Every branch extracts audio with -x; the "original" branch gives no --audio-format,
            // so the source codec is kept.
            when (audioFormat) {
                "mp3" -> {
                    req.addOption("-f", "bestaudio/best")
                    req.addOption("-x")
                    req.addOption("--audio-format", "mp3")
                    // For example, 320 becomes "320K".
                    req.addOption("--audio-quality", "${audioKbps}K")
                }
                "m4a" -> {
                    req.addOption("-f", "bestaudio[ext=m4a]/bestaudio/best")
                    req.addOption("-x")
                    req.addOption("--audio-format", "m4a")
                }
                "opus" -> {
                    req.addOption("-f", "bestaudio[acodec=opus]/bestaudio/best")
                    req.addOption("-x")
                    req.addOption("--audio-format", "opus")
                }
                else -> { // original: sem recodificação
                    req.addOption("-f", "bestaudio/best")
                    req.addOption("-x")
                }
            }
            // Embutir capa (MP3/M4A): a miniatura vira arte do álbum, convertida para jpg e
            // recortada em quadrado pelo lado do menor eixo.
            if (embedThumb && audioFormat in setOf("mp3", "m4a")) {
                // Only mp3 and m4a get a cover. Both crop sides use the smaller of width and
                // height, so a 1280x720 thumbnail becomes 720x720.
                req.addOption("--embed-thumbnail")
                req.addOption("--convert-thumbnails", "jpg")
                req.addOption(
                    "--ppa",
                    "ThumbnailsConvertor+FFmpeg_o:-c:v mjpeg -vf crop=\"'if(gt(ih,iw),iw,ih)':'if(gt(iw,ih),ih,iw)'\"",
                )
            }
            // The audio list also removes music_offtopic segments, which the video list keeps.
            if (sponsorBlock && isYouTube) req.addOption(
                "--sponsorblock-remove", "music_offtopic,sponsor,selfpromo,interaction",
            )
        }

        // Cortar trecho (start/end). Aceita ambos, só um, ou nenhum.
        if (cutStart.isNotBlank() || cutEnd.isNotBlank()) {
            // A missing bound becomes the start or end of the media; for example, only cutStart
            // "00:00:30" gives "*00:00:30-inf".
            val start = cutStart.ifBlank { "0" }
            val end = cutEnd.ifBlank { "inf" }
            req.addOption("--download-sections", "*$start-$end")
        }

        // Downloader: aria2 (multi-conexão) se opt-in, senão fragmentos paralelos nativos.
        if (aria2) {
            req.addOption("--downloader", "libaria2c.so")
            // Sets aria2c to 8 connections per server and 8 splits with a 1M minimum split size,
            // with a progress summary every second.
            req.addOption("--external-downloader-args", "aria2c:-x 8 -s 8 -k 1M --summary-interval=1")
        } else {
            // Without aria2, fragmented formats are fetched four at a time.
            req.addOption("--concurrent-fragments", "4")
        }
        return req
    }

    companion object {
        /**
         * Missing keys fall back to the constructor's defaults, and video falls back to false.
         * Text that is not a JSON object makes the JSONObject constructor throw.
         */
        fun fromJson(s: String): DownloadOptions {
            val o = JSONObject(s)
            return DownloadOptions(
                video = o.optBoolean("video"),
                audioFormat = o.optString("audioFormat", "mp3"),
                audioKbps = o.optInt("audioKbps", 320),
                videoHeight = o.optInt("videoHeight", 1080),
                videoContainer = o.optString("videoContainer", "mp4"),
                embedThumb = o.optBoolean("embedThumb", true),
                embedSubs = o.optBoolean("embedSubs", false),
                sponsorBlock = o.optBoolean("sponsorBlock", false),
                aria2 = o.optBoolean("aria2", false),
                cutStart = o.optString("cutStart", ""),
                cutEnd = o.optString("cutEnd", ""),
            )
        }

        /**
         * The cut bounds are not taken from prefs, so they start empty. The mode comes from the
         * last kind used unless the caller passes one.
         */
        fun defaults(prefs: Prefs, video: Boolean = prefs.lastKindVideo): DownloadOptions =
            DownloadOptions(
                video = video,
                audioFormat = prefs.audioFormat,
                audioKbps = prefs.audioKbps,
                videoHeight = prefs.videoHeight,
                videoContainer = prefs.videoContainer,
                embedThumb = prefs.embedThumb,
                embedSubs = prefs.embedSubs,
                sponsorBlock = prefs.sponsorBlock,
                aria2 = prefs.aria2,
            )

        /**
         * Blank is accepted as "no bound". Otherwise, after trimming, the text needs one to three
         * colon-separated groups of one or two digits plus an optional fraction, so "1:05:30.5"
         * passes and "123" fails.
         */
        fun isValidTime(s: String): Boolean =
            s.isBlank() || s.trim().matches(Regex("^\\d{1,2}(:\\d{1,2}){0,2}(\\.\\d+)?$"))
    }
}
