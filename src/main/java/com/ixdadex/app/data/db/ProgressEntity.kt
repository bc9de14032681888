/*
 * Saved playback position and total duration, in milliseconds, one row per id.
 */
package com.ixdadex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playback_progress")
data class ProgressEntity(
    @PrimaryKey val id: String,
    val positionMs: Long,
    val durationMs: Long,
    val at: Long,
)
