/*
 * One blocked entry per key, with a label and timestamp.
 */
package com.ixdadex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "blocked")
data class BlockedEntity(
    @PrimaryKey val key: String,
    val label: String,
    val at: Long,
)
