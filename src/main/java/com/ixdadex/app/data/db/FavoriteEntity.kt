/*
 * Favorite tracks keyed by id, each holding the full Track and when added.
 */
package com.ixdadex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ixdadex.app.data.Track

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val id: String,
    val track: Track,
    val addedAt: Long,
)
