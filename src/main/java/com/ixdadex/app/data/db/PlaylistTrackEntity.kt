/*
 * Track entry in a playlist, keyed by the playlistId and trackId pair and ordered by position.
 */
package com.ixdadex.app.data.db

import androidx.room.Entity
import com.ixdadex.app.data.Track

@Entity(tableName = "playlist_tracks", primaryKeys = ["playlistId", "trackId"])
data class PlaylistTrackEntity(
    val playlistId: Long,
    val trackId: String,
    val track: Track,
    val position: Long,
)
