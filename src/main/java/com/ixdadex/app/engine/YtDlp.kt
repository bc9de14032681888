package com.ixdadex.app.engine

import android.content.Context

import com.ixdadex.app.data.Prefs
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.aria2c.Aria2c
import com.yausername.ffmpeg.FFmpeg

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Wraps youtubedl-android (yt-dlp + ffmpeg + aria2c). Provides direct media URL
 * resolution and in-process update of yt-dlp.
 */
class YtDlp(private val context: Context) {

    private val mutex = Mutex()
    /**
     * Volatile so the unlocked fast-path check sees a write made by another thread.
     */
    @Volatile var ready = false
        private set
    private val _version = MutableStateFlow<String?>(null)
    val version: StateFlow<String?> = _version

    /** Initializes yt-dlp, ffmpeg and aria2c once; later calls return immediately. */
    suspend fun ensureReady() {
        if (ready) return
        mutex.withLock {
            // Re-checked under the lock because another caller may have finished init while this
            // one waited.
            if (ready) return
            withContext(Dispatchers.IO) {
                YoutubeDL.getInstance().init(context)
                FFmpeg.getInstance().init(context)
                Aria2c.getInstance().init(context)
                _version.value = YoutubeDL.getInstance().versionName(context)
                    ?: YoutubeDL.getInstance().version(context)
            }
            // Set only after all three inits and the version read succeed, so a throw leaves it
            // false and the next call retries.
            ready = true
        }
    }

    /** Blocking variant of [ensureReady]. */
    fun ensureReadyBlocking() {
        if (!ready) runBlocking { ensureReady() }
    }

    /** Updates yt-dlp on the given channel and returns a status message. */
    suspend fun update(nightly: Boolean): String = withContext(Dispatchers.IO) {
        ensureReady()
        val channel = if (nightly) YoutubeDL.UpdateChannel.NIGHTLY else YoutubeDL.UpdateChannel.STABLE
        val status = YoutubeDL.getInstance().updateYoutubeDL(context, channel)
        _version.value = YoutubeDL.getInstance().versionName(context)
            ?: YoutubeDL.getInstance().version(context)
        when (status) {
            YoutubeDL.UpdateStatus.DONE -> "Atualizado para ${_version.value}"
            YoutubeDL.UpdateStatus.ALREADY_UP_TO_DATE -> "Já está na versão mais nova (${_version.value})"
            else -> "Versão ${_version.value}"
        }
    }

    /** Updates at most once a day. Best-effort, never throws. */
    suspend fun updateIfStale(prefs: Prefs) {
        // 24 * 3600_000 = 86,400,000 ms. The timestamp is written only on success, so a failed
        // update is retried on the next call.
        if (System.currentTimeMillis() - prefs.lastYtdlpUpdate < 24 * 3600_000L) return
        // Any channel value other than "nightly" selects stable.
        runCatching { update(prefs.updateChannel == "nightly") }
            .onSuccess { prefs.lastYtdlpUpdate = System.currentTimeMillis() }
    }

    data class Resolved(
        val url: String,
        val headers: Map<String, String>,
        val contentLength: Long,
        val muxed: Boolean,
    )

    /**
     * Resolves a *direct media URL* for a format without downloading anything.
     *
     * `format` follows yt-dlp `-f` mini-grammar, e.g. "bv[height<=1080]+ba/b" or
     * "ba/bestaudio". Throws on unsupported URLs.
     */
    fun resolveBlocking(url: String, format: String): Resolved {
        ensureReadyBlocking()
        val req = YoutubeDLRequest(url)
            .addOption("-f", format)
            .addOption("-j")
            .addOption("--no-playlist")
            .addOption("--no-warnings")
        val res = YoutubeDL.getInstance().execute(req)
        // Takes the first JSON line of the output.
        val json = res.out.lineSequence().first { it.trimStart().startsWith("{") }
        val o = JSONObject(json)
        // A merged selection ("bv+ba") has no top-level url: its first requested format is used.
        val f = o.optJSONArray("requested_formats")?.optJSONObject(0) ?: o
        val headers = mutableMapOf<String, String>()
        o.optJSONObject("http_headers")?.let { h ->
            for (k in h.keys()) headers[k] = h.getString(k)
        }
        /**
         * A missing or zero filesize falls back to filesize_approx; contentLength is 0 when
         * neither is known.
         */
        val size = f.optLong("filesize", 0).takeIf { it > 0 } ?: f.optLong("filesize_approx", 0)
        /**
         * Missing codec fields count as "none", so muxed means both audio and video are present.
         */
        val muxed = f.optString("acodec", "none") != "none" && f.optString("vcodec", "none") != "none"
        return Resolved(f.getString("url"), headers, size, muxed)
    }
}
