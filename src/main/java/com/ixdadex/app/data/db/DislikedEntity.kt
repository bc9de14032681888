/*
 * One disliked item per id, keeping its title and time.
 */
package com.ixdadex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "disliked")
data class DislikedEntity(
    @PrimaryKey val id: String,
    val title: String,
    val at: Long,
)
