/*
 * Keeps a download table in step with WorkManager jobs. Each enqueued track is inserted as a
 * "queued" row, and that row id becomes the worker's only input and, through
 * DownloadWorker.processId, both the unique work name and the YoutubeDL process id. Finished rows
 * feed the offline track, video and local-uri flows. The cancel, retry, remove and recover methods
 * first change rows, then schedule or cancel the matching work.
 */
package com.ixdadex.app.download

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.ixdadex.app.data.Prefs
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.db.AppDatabase
import com.ixdadex.app.data.db.DownloadDao
import com.ixdadex.app.data.db.DownloadEntity
import com.yausername.youtubedl_android.YoutubeDL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Menggabungkan tabel download + WorkManager + pemetaan id lagu → file lokal. */
class DownloadRepo(
    private val context: Context,
    db: AppDatabase,
    private val prefs: Prefs,
    scope: CoroutineScope,
) {
    private val dao: DownloadDao = db.downloads()
    /**
     * A getter, so WorkManager is looked up again on each use rather than stored.
     */
    private val work get() = WorkManager.getInstance(context)

    val all: Flow<List<DownloadEntity>> = dao.all()
    /**
     * Turning the list into a set drops duplicate ids when one track has several finished rows.
     */
    val downloadedIds: Flow<Set<String>> = dao.downloadedIds().map { it.toSet() }
    /** Lagu yang sudah diunduh → jadikan daftar "offline". */
    val offlineTracks: Flow<List<Track>> = dao.doneAudio().map { rows ->
        rows.mapNotNull { row -> row.fileUri?.let { row.track.copy(localUri = it) } }
    }
    val offlineVideos: Flow<List<DownloadEntity>> = dao.doneVideo()

    /** id lagu → uri file lokal (eager). */
    val localUris: StateFlow<Map<String, String>> =
        dao.doneAudio()
            .map { rows -> rows.mapNotNull { row -> row.fileUri?.let { row.track.id to it } }.toMap() }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Hapus file lokal semua unduhan selesai milik lagu ini. */
    suspend fun deleteTrackFiles(trackId: String) {
        // Every finished row for the track goes through remove, so both its file and its row are
        // deleted. Rows with no fileUri lose only the row.
        dao.doneByTrack(trackId).forEach { remove(it, deleteFile = true) }
    }

    /** Antrekan daftar lagu untuk diunduh (satu baris per lagu). */
    suspend fun enqueue(tracks: List<Track>, options: DownloadOptions) {
        // Each track gets a fresh row and its own job, even if it is already queued. An empty list
        // does nothing.
        tracks.forEach { track ->
            val id = dao.insert(
                DownloadEntity(
                    track = track.copy(localUri = null), // pertahankan meta pencarian; buang ref lokal lama
                    isVideo = options.video,
                    options = options.toJson(),
                    label = options.label,
                    status = "queued",
                    createdAt = System.currentTimeMillis(),
                ),
            )
            schedule(id)
        }
    }

    /**
     * With REPLACE, pending work for the same id is swapped out. The wifiOnly network rule is read
     * now, so later pref changes don't touch requests already queued.
     */
    private fun schedule(id: Long, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
        val req = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf("id" to id))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(
                        if (prefs.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
                    )
                    .build(),
            )
            .addTag(TAG)
            .build()
        work.enqueueUniqueWork(DownloadWorker.processId(id), policy, req)
    }

    suspend fun cancel(id: Long) {
        dao.setStatus(id, "canceled", finishedAt = System.currentTimeMillis())
        work.cancelUniqueWork(DownloadWorker.processId(id))
        // runCatching swallows any failure here, so a missing or finished process doesn't make
        // cancel throw.
        runCatching { YoutubeDL.getInstance().destroyProcessById(DownloadWorker.processId(id)) }
    }

    suspend fun retry(id: Long) {
        dao.resetForRetry(id)
        schedule(id)
    }

    suspend fun remove(item: DownloadEntity, deleteFile: Boolean) {
        // Only active rows are canceled. The "canceled" status is written just before the row is
        // deleted anyway.
        if (item.status == "queued" || item.status == "running") cancel(item.id)
        if (deleteFile) item.fileUri?.let { MediaSaver.delete(context, it) }
        dao.delete(item.id)
    }

    /** Tandai ulang yang nyangkut & rekonsiliasi antrean. */
    suspend fun recover() {
        dao.requeueStuck()
        // KEEP leaves existing work for an id in place and only adds work that is missing.
        dao.queued().forEach { schedule(it.id, ExistingWorkPolicy.KEEP) }
    }

    companion object {
        const val TAG = "download"
    }
}
