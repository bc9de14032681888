package com.ixdadex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(d: DownloadEntity): Long

    @Query("SELECT * FROM downloads ORDER BY createdAt DESC")
    fun all(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE status = 'done' AND isVideo = 0 ORDER BY createdAt DESC")
    fun doneAudio(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE status = 'done' AND isVideo = 1 ORDER BY createdAt DESC")
    fun doneVideo(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun get(id: Long): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE status IN ('queued') ORDER BY createdAt ASC")
    suspend fun queued(): List<DownloadEntity>

    /**
     * Sends every running or paused row back to queued with zero progress and no error, so
     * queued() picks it up again.
     */
    @Query("UPDATE downloads SET status = 'queued', progress = 0, error = NULL WHERE status IN ('running', 'paused')")
    suspend fun requeueStuck()

    /**
     * Progress is kept only when the new status is running; every other status resets it to 0.
     */
    @Query(
        "UPDATE downloads SET status = :status, error = :error, progress = CASE WHEN :status = 'running' THEN progress ELSE 0 END, finishedAt = :finishedAt WHERE id = :id"
    )
    suspend fun setStatus(id: Long, status: String, error: String? = null, finishedAt: Long = 0)

    /**
     * This call does not suspend, so it must run off the main thread, where Room rejects queries.
     */
    @Query("UPDATE downloads SET progress = :progress, etaSec = :eta, stage = :stage WHERE id = :id")
    fun setProgressBlocking(id: Long, progress: Float, eta: Long, stage: String) // worker thread

    /**
     * Progress 100 marks completion, and error holds the warning, so a done row can still carry
     * text there.
     */
    @Query(
        "UPDATE downloads SET status = 'done', fileUri = :uri, fileName = :name, sizeBytes = :size, " +
            "finishedAt = :at, label = :title, error = :warning, progress = 100 WHERE id = :id"
    )
    suspend fun markDone(
        id: Long, uri: String, name: String, size: Long, at: Long, title: String, warning: String?,
    )

    @Query("UPDATE downloads SET status = 'queued', progress = 0, error = NULL, fileUri = NULL WHERE id = :id")
    suspend fun resetForRetry(id: Long)

    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT json_extract(track, '$.id') FROM downloads WHERE status = 'done' AND isVideo = 0")
    fun downloadedIds(): Flow<List<String>>

    /**
     * Matches any track whose stored text contains trackId, so one id may return several rows.
     */
    @Query("SELECT * FROM downloads WHERE status = 'done' AND isVideo = 0 AND track LIKE '%' || :trackId || '%'")
    suspend fun doneByTrack(trackId: String): List<DownloadEntity>
}
