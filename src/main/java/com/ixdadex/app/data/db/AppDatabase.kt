/*
 * Room database that keeps favorites, history, downloads, dislikes, blocks, playlists, progress
 * and subscriptions in one file; build() opens it, and library() and downloads() return the two
 * DAOs.
 */
package com.ixdadex.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [FavoriteEntity::class, HistoryEntity::class,
        DownloadEntity::class, DislikedEntity::class, BlockedEntity::class,
        PlaylistEntity::class, PlaylistTrackEntity::class, ProgressEntity::class, SubscriptionEntity::class],
    version = 1, exportSchema = false
)
/**
 * Converters lets Room store non-primitive columns such as Track.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun library(): LibraryDao
    abstract fun downloads(): DownloadDao

    companion object {
        /**
         * Each call builds a new instance over the same ixdadex.db file.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "ixdadex.db").build()
    }
}
