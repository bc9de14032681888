/*
 * Stores one history row per id with the track, its last play time and play count.
 */
package com.ixdadex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ixdadex.app.data.Track

@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey val id: String,
    val track: Track,
    val playedAt: Long,
    val playCount: Int,
)
