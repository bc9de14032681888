/*
 * Room data access for the local library: favorites, play history, playback progress,
 * subscriptions, blocked items, disliked ids and playlists. Read methods return Flows that Room
 * emits again whenever the queried table changes, and writes are suspend functions. Most inserts
 * use REPLACE, so writing an existing key overwrites the whole row instead of merging it. The
 * playlist query counts each playlist's tracks and takes its cover from the thumb field in one
 * track's JSON track column, or null when the playlist is empty.
 */
package com.ixdadex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryDao {

    // ---- Favoritos ----
    @Query("SELECT * FROM favorites ORDER BY addedAt DESC")
    fun favorites(): Flow<List<FavoriteEntity>>

    /**
     * Emits only the ids, which is enough for membership checks without loading full rows.
     */
    @Query("SELECT id FROM favorites")
    fun favoriteIds(): Flow<List<String>>

    /**
     * REPLACE means adding an existing favorite overwrites its row, including addedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(f: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE id = :id")
    suspend fun removeFavorite(id: String)

    // ---- Historial ----
    @Query("SELECT * FROM history ORDER BY playedAt DESC LIMIT :limit")
    fun history(limit: Int): Flow<List<HistoryEntity>>

    /**
     * Returns null when no history row has this id.
     */
    @Query("SELECT * FROM history WHERE id = :id")
    suspend fun historyItem(id: String): HistoryEntity?

    @Query("SELECT * FROM history ORDER BY playCount DESC LIMIT :limit")
    fun mostPlayed(limit: Int): Flow<List<HistoryEntity>>

    /**
     * Overwrites the whole row, so playCount is whatever the caller passes; reading historyItem
     * first and writing its count plus one turns 3 into 4.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putHistory(h: HistoryEntity)

    @Query("DELETE FROM history")
    suspend fun clearHistory()

    // ---- Progreso ----
    @Query("SELECT * FROM playback_progress")
    fun progress(): Flow<List<ProgressEntity>>

    /**
     * Returns null when no progress row exists for this id.
     */
    @Query("SELECT * FROM playback_progress WHERE id = :id")
    suspend fun progressOf(id: String): ProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putProgress(p: ProgressEntity)

    @Query("DELETE FROM playback_progress")
    suspend fun clearProgress()

    // ---- Suscripciones ----
    @Query("SELECT * FROM subscriptions ORDER BY at DESC")
    fun subscriptions(): Flow<List<SubscriptionEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun subscribe(s: SubscriptionEntity)

    @Query("DELETE FROM subscriptions WHERE url = :url")
    suspend fun unsubscribe(url: String)

    // ---- Bloqueados ----
    @Query("SELECT * FROM blocked ORDER BY at DESC")
    fun blocked(): Flow<List<BlockedEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun block(b: BlockedEntity)

    /**
     * The column name is backquoted because KEY is an SQL keyword.
     */
    @Query("DELETE FROM blocked WHERE `key` = :key")
    suspend fun unblock(key: String)

    // ---- No me gusta ----
    @Query("SELECT id FROM disliked")
    fun dislikedIds(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addDisliked(d: DislikedEntity)

    @Query("DELETE FROM disliked WHERE id = :id")
    suspend fun removeDisliked(id: String)

    // ---- Playlists ----
    @Query("SELECT p.id, p.name, (SELECT COUNT(*) FROM playlist_tracks pt WHERE pt.playlistId = p.id) AS count, (SELECT json_extract(pt2.track, '$.thumb') FROM playlist_tracks pt2 WHERE pt2.playlistId = p.id LIMIT 1) AS cover FROM playlists p ORDER BY p.createdAt DESC")
    fun playlists(): Flow<List<PlaylistWithCount>>

    @Query("SELECT * FROM playlists WHERE id = :id")
    fun playlist(id: Long): Flow<PlaylistEntity?>

    /**
     * Sorts by highest position first, so the track with the largest position leads the list.
     */
    @Query("SELECT * FROM playlist_tracks WHERE playlistId = :id ORDER BY position DESC")
    fun playlistTracks(id: Long): Flow<List<PlaylistTrackEntity>>

    /**
     * Returns the new row id, which Room generates when id is left at 0.
     */
    @Insert
    suspend fun createPlaylist(p: PlaylistEntity): Long

    /**
     * The composite key allows only one row per track per playlist, so adding the track again
     * replaces that row, including its position.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addToPlaylist(t: PlaylistTrackEntity)

    @Query("DELETE FROM playlist_tracks WHERE playlistId = :id")
    suspend fun clearPlaylist(id: Long)

    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId AND trackId = :trackId")
    suspend fun removeFromPlaylist(playlistId: Long, trackId: String)

    /**
     * Removes only the playlists row; its playlist_tracks rows are cleared separately by
     * clearPlaylist.
     */
    @Query("DELETE FROM playlists WHERE id = :id")
    suspend fun deletePlaylist(id: Long)

    @Query("UPDATE playlists SET name = :name WHERE id = :id")
    suspend fun renamePlaylist(id: Long, name: String)

    @Query("UPDATE playlist_tracks SET position = :position WHERE playlistId = :playlistId AND trackId = :trackId")
    suspend fun setPosition(playlistId: Long, trackId: String, position: Long)

    /**
     * Returns null for a playlist with no tracks, because MAX over zero rows is NULL.
     */
    @Query("SELECT MAX(position) FROM playlist_tracks WHERE playlistId = :id")
    suspend fun lastPosition(id: Long): Long?
}
