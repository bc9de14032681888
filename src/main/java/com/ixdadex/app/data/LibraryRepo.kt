/*
 * Wraps the library DAO: reads are Flows that unwrap stored rows into Track lists, id sets or a
 * progress map, and writes are suspend calls, most of which stamp the row with the current
 * wall-clock time. Favorites, history and playlist entries store tracks through forStorage.
 * Playlist order lives in a position column that addToPlaylist extends from the last value and
 * reorder rewrites from 1. Blocked channels and words share one key space, prefixed "c:" and "w:",
 * and unblock expects the full prefixed key.
 */
package com.ixdadex.app.data

import com.ixdadex.app.data.db.AppDatabase
import com.ixdadex.app.data.db.BlockedEntity
import com.ixdadex.app.data.db.DislikedEntity
import com.ixdadex.app.data.db.FavoriteEntity
import com.ixdadex.app.data.db.HistoryEntity
import com.ixdadex.app.data.db.PlaylistEntity
import com.ixdadex.app.data.db.PlaylistTrackEntity
import com.ixdadex.app.data.db.PlaylistWithCount
import com.ixdadex.app.data.db.ProgressEntity
import com.ixdadex.app.data.db.SubscriptionEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Local library — favorites, playlists, history, subscriptions, resume points and blocks. */
class LibraryRepo(db: AppDatabase) {
    private val dao = db.library()

    val favorites: Flow<List<Track>> = dao.favorites().map { rows -> rows.map { it.track } }
    val favoriteIds: Flow<Set<String>> = dao.favoriteIds().map { it.toSet() }
    val playlists: Flow<List<PlaylistWithCount>> = dao.playlists()
    val dislikedIds: Flow<Set<String>> = dao.dislikedIds().map { it.toSet() }
    val subscriptions: Flow<List<SubscriptionEntity>> = dao.subscriptions()
    /**
     * Collects its own dao.subscriptions() flow and keeps only the urls, for membership checks.
     */
    val subscribedUrls: Flow<Set<String>> = dao.subscriptions().map { it.map { s -> s.url }.toSet() }
    /** Resume fraction (0..1) per video. */
    val progress: Flow<Map<String, Float>> = dao.progress().map { rows ->
        rows.filter { it.durationMs > 0 }
            .associate { it.id to (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }
    }
    val blocked: Flow<List<BlockedEntity>> = dao.blocked()

    fun history(limit: Int = 200): Flow<List<Track>> =
        dao.history(limit).map { rows -> rows.map { it.track } }

    /** Watch history ranked by play count. */
    fun mostPlayed(limit: Int = 20): Flow<List<Track>> =
        dao.mostPlayed(limit).map { rows -> rows.map { it.track } }

    // ---- Dislike ----
    suspend fun setDisliked(track: Track, disliked: Boolean) {
        // Disliking inserts id, title and time; undoing deletes by id alone.
        if (disliked) dao.addDisliked(
            DislikedEntity(track.id, track.title, System.currentTimeMillis())
        ) else dao.removeDisliked(track.id)
    }

    // ---- Favorites ----
    suspend fun toggleFavorite(track: Track, isFavorite: Boolean) {
        // isFavorite is the caller's current state, so true removes the favorite and false adds
        // it.
        if (isFavorite) dao.removeFavorite(track.id)
        else dao.addFavorite(FavoriteEntity(track.id, track.forStorage(), System.currentTimeMillis()))
    }

    // ---- History ----
    suspend fun recordPlay(track: Track) {
        // Read-modify-write: a track with no history row gets 1, one with playCount 4 gets 5; the
        // written row also carries the latest play time.
        val count = (dao.historyItem(track.id)?.playCount ?: 0) + 1
        dao.putHistory(HistoryEntity(track.id, track.forStorage(), System.currentTimeMillis(), count))
    }

    suspend fun clearHistory() = dao.clearHistory()

    // ---- Playlists ----
    /** Snapshot of a track for storage: the local file uri is dropped, except for
     *  "dev-" clips, which are kept as they are. */
    private fun Track.forStorage(): Track =
        if (id.startsWith("dev-")) this else copy(localUri = null)

    fun playlist(id: Long): Flow<PlaylistEntity?> = dao.playlist(id)
    fun playlistTracks(id: Long): Flow<List<Track>> =
        dao.playlistTracks(id).map { rows -> rows.map { it.track } }

    suspend fun createPlaylist(name: String): Long =
        dao.createPlaylist(PlaylistEntity(name = name.trim(), createdAt = System.currentTimeMillis()))

    suspend fun renamePlaylist(id: Long, name: String) = dao.renamePlaylist(id, name.trim())

    /**
     * Entries are cleared before the playlist row itself is deleted.
     */
    suspend fun deletePlaylist(id: Long) { dao.clearPlaylist(id); dao.deletePlaylist(id) }

    suspend fun addToPlaylist(id: Long, tracks: List<Track>) {
        // Numbering continues after the highest stored position: with a last position of 3, adding
        // two tracks gives 4 and 5, and an empty playlist starts at 1.
        var pos = dao.lastPosition(id) ?: 0L
        tracks.forEach { t ->
            pos += 1
            dao.addToPlaylist(PlaylistTrackEntity(id, t.id, t.forStorage(), pos))
        }
    }

    suspend fun reorder(id: Long, orderedIds: List<String>) {
        // Positions are rewritten 1-based in list order; tracks missing from orderedIds keep their
        // old positions.
        orderedIds.forEachIndexed { i, trackId -> dao.setPosition(id, trackId, i.toLong() + 1) }
    }

    suspend fun removeFromPlaylist(id: Long, trackId: String) = dao.removeFromPlaylist(id, trackId)

    // ---- Subscriptions ----
    suspend fun subscribe(c: ChannelRef) = dao.subscribe(
        SubscriptionEntity(c.url, c.name, c.avatar, System.currentTimeMillis())
    )
    suspend fun unsubscribe(url: String) = dao.unsubscribe(url)

    // ---- Resume points ----
    suspend fun progressOf(id: String): ProgressEntity? = dao.progressOf(id)

    suspend fun saveProgress(id: String, positionMs: Long, durationMs: Long) {
        // A non-positive duration saves nothing, which keeps the division in progress from seeing
        // zero.
        if (durationMs <= 0) return
        // Within 15 s of the end counts as fully watched.
        val pos = if (durationMs - positionMs < 15_000) durationMs else positionMs
        // Example: duration 600000 and position 590000 leave 10000 ms (under 15000), so 600000 is
        // stored and progress reports 1.0.
        dao.putProgress(ProgressEntity(id, pos, durationMs, System.currentTimeMillis()))
    }

    suspend fun clearProgress() = dao.clearProgress()

    // ---- Blocking ----
    suspend fun blockChannel(url: String, name: String) =
        dao.block(BlockedEntity("c:$url", name, System.currentTimeMillis()))
    /**
     * Trimming and lowercasing make "Spam " and "spam" one key, while the label keeps the trimmed
     * original case.
     */
    suspend fun blockWord(word: String) =
        dao.block(BlockedEntity("w:${word.trim().lowercase()}", word.trim(), System.currentTimeMillis()))
    /**
     * key must include its "c:" or "w:" prefix.
     */
    suspend fun unblock(key: String) = dao.unblock(key)
}
