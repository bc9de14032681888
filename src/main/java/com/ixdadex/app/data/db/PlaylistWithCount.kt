package com.ixdadex.app.data.db

import androidx.room.ColumnInfo

/** Resultado del agregado de playlists con su conteo. */
data class PlaylistWithCount(
    @ColumnInfo(name = "id") val id: Long,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "count") val count: Int,
    @ColumnInfo(name = "cover") val cover: String?,
)
