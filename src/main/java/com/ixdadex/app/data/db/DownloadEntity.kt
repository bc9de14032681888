/*
 * Describes one download job row: the track, options saved as JSON, status and progress, and once
 * finished the file's address, name and size.
 */
package com.ixdadex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ixdadex.app.data.Track

@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val track: Track,
    val isVideo: Boolean,
    val options: String,       // DownloadOptions as JSON
    val label: String,
    val status: String,        // queued, running, done, failed or canceled
    val progress: Float = 0f,
    val etaSec: Long = 0,
    val stage: String = "",
    val fileUri: String? = null,
    val fileName: String? = null,
    val sizeBytes: Long = 0,
    val error: String? = null,
    val createdAt: Long,
    val finishedAt: Long = 0,
)
