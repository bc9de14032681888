/*
 * Runs one queued download as a foreground WorkManager job and records its progress and outcome in
 * the downloads table. YouTube links go first through the native downloader when the engine
 * preference says so; if that yields no file, the yt-dlp library runs in the same working
 * directory. The largest non-temporary file found is then handed to MediaSaver, and the row is
 * marked done or failed. Progress from either engine passes through one throttled reporter that
 * updates the row and the ongoing notification. A separate notification announces the result.
 */
package com.ixdadex.app.download

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ixdadex.app.MainActivity
import com.ixdadex.app.NxApp
import com.ixdadex.app.R
import com.ixdadex.app.data.db.DownloadEntity
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class DownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    private val graph get() = NxApp.graph
    private val dao get() = graph.db.downloads()
    private val nm = context.getSystemService(NotificationManager::class.java)

    override suspend fun doWork(): Result {
        val id = inputData.getLong(KEY_ID, -1L)
        val item = dao.get(id) ?: return Result.failure()
        // Already finished or canceled rows end as success without touching files, so re-running
        // the work does not download again.
        if (item.status == "canceled" || item.status == "done") return Result.success()

        val options = DownloadOptions.fromJson(item.options)
        val processId = processId(id)
        // The directory is wiped before use so leftovers from an earlier attempt cannot later be
        // picked as the produced file.
        val workDir = File(applicationContext.cacheDir, "dl/$id").apply {
            deleteRecursively()
            mkdirs()
        }

        setForeground(foreground(item, -1f, "Preparando"))
        dao.setStatus(id, "running")

        var lastPush = 0L
        // Throttled to one push every 600 ms; calls inside that window are dropped, so a quick 41%
        // followed by 42% only shows 41%.
        fun report(progress: Float, eta: Long, stage: String) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastPush < 600) return
            lastPush = now
            dao.setProgressBlocking(id, progress.coerceIn(0f, 100f), eta, stage)
            setForegroundAsync(foreground(item, progress, stage))
        }

        var fallbackReason: Throwable? = null
        var ytdlpError: Throwable? = null
        var resultFile: File? = null
        val ytId = graph.youtube.videoId(item.track.url)

        // The native path is tried only when the URL yields a YouTube id and the engine preference
        // is "direto"; otherwise resultFile stays null and yt-dlp runs directly.
        if (ytId != null && graph.prefs.ytEngine == "direto") {
            try {
                graph.ytdlp.ensureReady()
                resultFile = graph.nativeDownloader.download(ytId, item.track, options, workDir) { p, s ->
                    report(p, 0L, s)
                }
            } catch (e: CancellationException) {
                workDir.deleteRecursively()
                throw e
            } catch (t: Throwable) {
                fallbackReason = t
                Log.w(TAG, "download direto falhou em $ytId, tentando pelo yt-dlp", t)
                // Only the contents are removed, keeping the directory itself for the yt-dlp
                // attempt.
                workDir.listFiles()?.forEach { it.deleteRecursively() }
            }
        }

        var canceled = false
        // Skipped when the native download produced a file or the worker was already stopped.
        if (resultFile == null && !isStopped) {
            try {
                graph.ytdlp.ensureReady()
                if (fallbackReason != null) {
                    report(-1f, 0L, "Tentando pelo yt-dlp")
                    // The update check only runs on the fallback route, after the native attempt
                    // failed.
                    graph.ytdlp.updateIfStale(graph.prefs)
                }
                val request = options.buildRequest(item.track.url, workDir, isYouTube = ytId != null)
                coroutineScope {
                    // o vigia encerra o processo do yt-dlp quando este escopo termina ou é cancelado
                    val watchdog = launch {
                        try {
                            awaitCancellation()
                        } finally {
                            YoutubeDL.getInstance().destroyProcessById(processId)
                        }
                    }
                    runInterruptible(Dispatchers.IO) {
                        YoutubeDL.getInstance().execute(request, processId) { progress, eta, line ->
                            report(progress, eta, stageOf(line))
                        }
                    }
                    // On normal completion the watchdog is cancelled so the scope can return; its
                    // finally block then targets a process that has already finished.
                    watchdog.cancel()
                }
            } catch (e: CancellationException) {
                workDir.deleteRecursively()
                throw e
            } catch (e: YoutubeDL.CanceledException) {
                canceled = true
            } catch (t: Throwable) {
                ytdlpError = t
            }
        }

        // A user cancel counts as success so WorkManager does not retry it.
        if (canceled || isStopped) {
            dao.setStatus(id, "canceled", finishedAt = System.currentTimeMillis())
            workDir.deleteRecursively()
            return Result.success()
        }

        // Picks the largest real output. With a 50 MB video.mp4, a video.jpg thumbnail and a
        // video.mp4.part, only the mp4 qualifies; jpg is in TEMP_EXT and .part is excluded.
        val produced = resultFile ?: workDir.walkTopDown()
            .filter { it.isFile && it.extension.lowercase() !in TEMP_EXT && !it.name.endsWith(".part") }
            .maxByOrNull { it.length() }

        if (produced == null || produced.length() == 0L) {
            // With both engines failing this gives "Direto: A | yt-dlp: B"; with no recorded error
            // it falls back to "Nenhum arquivo foi gerado".
            val reason = listOfNotNull(
                fallbackReason?.let { "Direto: ${errorText(it)}" },
                ytdlpError?.let { "yt-dlp: ${errorText(it)}" }
            ).joinToString(" | ").ifBlank { "Nenhum arquivo foi gerado" }
            dao.setStatus(id, "failed", reason, System.currentTimeMillis())
            workDir.deleteRecursively()
            notifyFinished(item, false, reason)
            return Result.failure()
        }

        try {
            // Written directly rather than through report so the 100% stage is not dropped by the
            // throttle.
            dao.setProgressBlocking(id, 100f, 0L, "Salvando")
            val saved = MediaSaver.save(applicationContext, produced, options.video)
            val title = item.track.title.ifBlank { item.track.url }
            // A blank title has already become the URL, so the saved file's base name is used
            // instead.
            val finalTitle = if (title != item.track.url) title else produced.nameWithoutExtension
            dao.markDone(
                id = id,
                uri = saved.uri.toString(),
                name = saved.name,
                size = saved.size,
                at = System.currentTimeMillis(),
                title = finalTitle,
                warning = ytdlpError?.let { "Concluído com aviso: ${errorText(it)}" }
            )
            notifyFinished(item.copy(track = item.track.copy(title = finalTitle)), true, saved.name)
            workDir.deleteRecursively()
            return Result.success()
        } catch (t: Throwable) {
            val reason = "Não deu pra salvar: ${t.message}"
            try {
                dao.setStatus(id, "failed", reason, System.currentTimeMillis())
                notifyFinished(item, false, reason)
            } finally {
                workDir.deleteRecursively()
            }
            return Result.failure()
        }
    }

    /**
     * Keeps the last line containing "ERROR", else the first non-blank line, strips through
     * "ERROR: " and caps at 300 characters; "WARNING: x\nERROR: [youtube] abc: unavailable"
     * becomes "[youtube] abc: unavailable".
     */
    private fun errorText(t: Throwable): String {
        val raw = t.message ?: "Erro desconhecido"
        val line = raw.lines().lastOrNull { "ERROR" in it }
            ?: raw.lines().firstOrNull { it.isNotBlank() }
            ?: raw
        return line.substringAfter("ERROR: ").take(300)
    }

    /**
     * Checked in order, so a line carrying two tags gets the earlier label; unmatched lines read
     * as downloading.
     */
    fun stageOf(line: String): String = when {
        line.contains("[Merger]") -> "Juntando vídeo e áudio"
        line.contains("[ExtractAudio]") -> "Convertendo áudio"
        line.contains("[EmbedThumbnail]") || line.contains("[ThumbnailsConvertor]") -> "Colocando a capa"
        line.contains("[Metadata]") -> "Gravando informações"
        line.contains("[SponsorBlock]") || line.contains("[ModifyChapters]") -> "Cortando trechos"
        line.contains("[download]") -> "Baixando"
        else -> "Baixando"
    }

    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        applicationContext,
        1,
        Intent(applicationContext, MainActivity::class.java)
            .putExtra("abrir_downloads", true),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * A negative progress gives an indeterminate bar and omits the percent; 42.7 shows "Baixando ·
     * 42% · label".
     */
    private fun foreground(item: DownloadEntity, progress: Float, stage: String): ForegroundInfo {
        val cancel = WorkManager.getInstance(applicationContext)
            .createCancelPendingIntent(id)
        val notification = NotificationCompat.Builder(applicationContext, "downloads")
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(item.track.title)
            .setContentText(if (progress >= 0) "$stage · ${progress.toInt()}% · ${item.label}" else "$stage · ${item.label}")
            .setProgress(100, progress.toInt().coerceAtLeast(0), progress < 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openAppIntent())
            .addAction(0, "Cancelar", cancel)
            .build()
        // Ongoing notifications use 10000 + id and result notifications 50000 + id, so the final
        // one does not replace the ongoing one.
        val notifId = NOTIF_BASE + item.id.toInt()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(notifId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notifId, notification)
        }
    }

    private fun notifyFinished(item: DownloadEntity, ok: Boolean, text: String) {
        val notification = NotificationCompat.Builder(applicationContext, "downloads_done")
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(if (ok) "Baixado: ${item.track.title}" else "Falhou: ${item.track.title}")
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent())
            .build()
        // Failures from posting the result notification are swallowed so they cannot change the
        // work outcome.
        runCatching { nm.notify(DONE_BASE + item.id.toInt(), notification) }
    }

    companion object {
        const val KEY_ID = "id"
        private const val TAG = "DownloadWorker"
        private const val NOTIF_BASE = 10_000
        private const val DONE_BASE = 50_000
        /**
         * Compared against the lowercased extension, so "JPG" is excluded as well.
         */
        private val TEMP_EXT = setOf("part", "ytdl", "jpg", "jpeg", "png", "webp", "vtt", "srt", "ass", "json", "temp")

        /**
         * The same string must be used for execute and destroyProcessById, or the watchdog cannot
         * find the process.
         */
        fun processId(id: Long) = "dl-$id"
    }
}
