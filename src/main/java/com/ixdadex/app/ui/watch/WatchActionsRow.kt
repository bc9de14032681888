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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.Votes
import com.ixdadex.app.data.WatchInfo
import com.ixdadex.app.player.PlayerState
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.WatchState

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
    val ratingVotes = watch.value.votes
    // Negative counts are unknown; fall back to the vote counter.
    val ratingLikes = info?.likes.takeIf { (it ?: -1L) >= 0L } ?: ratingVotes?.likes.takeIf { (it ?: -1L) >= 0L }

    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item { RatingItem(video, rating, model, ratingLikes, ratingVotes) }
        // Items needing a video id or a video are left out when the video is null.
        video?.id?.let { id ->
            val s = st.value
            // Offered only when the current item has no local URI.
            if (s.current?.localUri == null) {
                item { DownloadItem(id, downloaded, model, video) }
            }
        }
        if (video != null) {
            item {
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
            val on = audioOnly.value
            Action(
                icon = Icons.Rounded.Headphones,
                label = if (on) "Com imagem" else "Só áudio",
                selected = on,
                onClick = { model.setAudioOnly(!audioOnly.value) }
            )
        }
        item {
            val s = st.value
            Action(
                icon = Icons.Rounded.Repeat,
                label = "Repetir",
                selected = s.repeatOne,
                onClick = { model.player.toggleRepeatOne() }
            )
        }
    }
}

@Composable
internal fun RatingItem(
    video: Video?,
    ratingState: State<Map<String, Boolean>>,
    model: MainViewModel,
    ratingLikes: Long?,
    ratingVotes: Votes?
) {
    video?.let { v ->
        val rating = ratingState.value[v.id] ?: false
        RatingPill(
            rating = rating,
            likes = ratingLikes,
            dislikes = ratingVotes?.dislikes,
            onLike = { model.rate(v, !rating) },
            onDislike = { model.rate(v, false) }
        )
    }
}

@Composable
internal fun DownloadItem(
    id: String,
    downloaded: State<Set<String>>,
    model: MainViewModel,
    video: Video
) {
    // Keyed on id, so another video starts from fresh state. The downloaded set is read only when
    // this is first created; later changes to it do not update this item.
    var state by remember(id) { mutableStateOf(if (downloaded.value.contains(id)) DownloadState.DONE else DownloadState.IDLE) }
    var progress by remember(id) { mutableFloatStateOf(0f) }
    Action(
        DownloadButton(state, progress),
        when (state) {
            DownloadState.IDLE -> "Baixar"
            // Progress is a fraction, so 0.42 shows "42%". At exactly 0 the generic text is shown
            // instead.
            DownloadState.DOWNLOADING -> if (progress > 0f) "${(progress * 100).toInt()}%" else "Baixando…"
            DownloadState.DONE -> "Baixado"
        },
        state == DownloadState.DONE,
        onClick = {
            if (state == DownloadState.IDLE) {
                // Set before starting, so further taps while downloading do nothing because only
                // IDLE starts a download. A failed download goes back to IDLE, so it can be
                // retried.
                state = DownloadState.DOWNLOADING
                model.downloadVideo(video, onProgress = { progress = it }) { _, ok ->
                    state = if (ok) DownloadState.DONE else DownloadState.IDLE
                }
            }
        }
    )
}
