/*
 * Builds a horizontally scrolling row of action buttons for a video: rating, download, watch
 * later, share, picture-in-picture, audio-only and repeat. Each button reads its on/off look from
 * a passed State or from the watch and player state, and routes its click to the view model or to
 * the player. RatingItem only forwards its arguments to WatchRatingItem.
 */
package com.ixdadex.app.ui.watch

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WatchLater
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.WatchLater
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.Votes
import com.ixdadex.app.data.WatchInfo
import com.ixdadex.app.player.PlayerState
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.WatchState

/**
 * The context is used only by the share action, and onPip is called as given without further
 * handling.
 */
@Composable
internal fun LazyItemScope.WatchActionsRow(
    info: WatchInfo?,
    video: Video?,
    rating: State<Map<String, Boolean>>,
    model: MainViewModel,
    st: State<PlayerState>,
    downloaded: State<Set<String>>,
    later: State<Set<String>>,
    context: Context,
    onPip: () -> Unit,
    audioOnly: State<Boolean>,
    watch: State<WatchState>
) {
    // Votes serve as the fallback below: info.likes of -1 with votes.likes of 120 gives 120, and
    // both missing or negative gives null.
    val ratingVotes = watch.value.votes
    // Negative counts are unknown; fall back to the vote counter.
    val ratingLikes = info?.likes.takeIf { (it ?: -1L) >= 0L } ?: ratingVotes?.likes.takeIf { (it ?: -1L) >= 0L }

    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item { RatingItem(video, rating, model, ratingLikes, ratingVotes) }
        // Download is offered only when the video has an id and the current player item has no
        // local URI.
        video?.id?.let { id ->
            val s = st.value
            if (s.current?.localUri == null) {
                item { WatchDownloadItem(id, model, video, downloaded) }
            }
        }
        if (video != null) {
            item {
                // Membership of the id in the watch-later set picks the filled or outlined icon
                // and the label.
                val on = later.value.contains(video.id)
                Action(
                    icon = if (on) Icons.Rounded.WatchLater else Icons.Outlined.WatchLater,
                    label = if (on) "Salvo" else "Assistir depois",
                    onClick = { model.toggleWatchLater(video) }
                )
            }
            item {
                Action(Icons.Rounded.Share, "Compartilhar", onClick = { model.share(context, video.title, video.url) })
            }
        }
        item {
            Action(Icons.Rounded.PictureInPictureAlt, "Janela", onClick = { onPip() })
        }
        item {
            // The click reads audioOnly.value again rather than this captured value, so it always
            // flips the latest setting.
            val on = audioOnly.value
            Action(
                icon = Icons.Rounded.Headphones,
                label = if (on) "Com imagem" else "Só áudio",
                highlighted = on,
                onClick = { model.setAudioOnly(!audioOnly.value) }
            )
        }
        item {
            // The highlight follows the player's repeat-one flag, and the click toggles it on the
            // player directly.
            val s = st.value
            Action(
                icon = Icons.Rounded.Repeat,
                label = "Repetir",
                highlighted = s.repeatOne,
                onClick = { model.player.toggleRepeatOne() }
            )
        }
    }
}

/**
 * Passes the same values on to WatchRatingItem, with the model moved before the rating state.
 */
@Composable
internal fun LazyItemScope.RatingItem(
    video: Video?,
    ratingState: State<Map<String, Boolean>>,
    model: MainViewModel,
    ratingLikes: Long?,
    ratingVotes: Votes?
) {
    WatchRatingItem(video, model, ratingState, ratingLikes, ratingVotes)
}
