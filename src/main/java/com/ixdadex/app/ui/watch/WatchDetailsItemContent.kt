/*
 * Renders two kinds of rows for the watch screen's lazy list: a tappable header with a video's
 * title and stats, and a row for a related video. The header both reads and flips a
 * MutableState<Boolean> passed in by the caller, so any other code observing that same state
 * recomposes when the header is tapped. The related row sends a tap to the view model's watch
 * call, or sets its menuVideo state for the menu.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.agoText
import com.ixdadex.app.data.viewsText
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoRow
import com.ixdadex.app.ui.theme.Cores

// Title and stats header of the watch details list; tapping it toggles the expanded description.
internal class WatchDetailsItemContent(
    private val showDescription: MutableState<Boolean>,
    private val video: Video?
) {

    /**
     * Declared as a LazyItemScope extension, so it can only be called inside a lazy list item. A
     * null video makes every text fall back to an empty string.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .clickable(onClick = { showDescription.value = !showDescription.value })
                .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title may take up to 6 lines when expanded and 2 when collapsed, and is
            // ellipsized past that limit.
            Text(
                text = video?.title.orEmpty(),
                overflow = TextOverflow.Ellipsis,
                maxLines = if (showDescription.value) 6 else 2,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 18.sp,
                    lineHeight = 23.sp
                )
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Joins the views text with the upload-age text, skipping the age for live videos.
            // Blank parts are dropped, so a null video yields "".
            val juntar = listOf(
                video?.let { viewsText(it.views, it.isLive) }.orEmpty(),
                video?.let { if (it.isLive) "" else agoText(it.uploadedAt, it.uploadedText) }.orEmpty()
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                text = buildAnnotatedString {
                    // Two spaces go before the toggle label only when stats exist, so an empty
                    // stats line shows just the label.
                    append(juntar + if (juntar.isNotEmpty()) "  " else "")
                    // Every push needs this matching pop(), so only the toggle label takes the
                    // highlight style.
                    pushHighlightStyle()
                    append(if (showDescription.value) "menos" else "...mais")
                    pop()
                },
                color = Cores.TextoFraco,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Linha de um vídeo sugerido: o toque toca, o "⋮" abre o menu do vídeo. */
@Composable
internal fun RelatedItem(video: Video, progress: Map<String, Float>, main: MainViewModel) {
        // Keyed on main and video, so VideoRow gets the same lambda instances across
        // recompositions until either key changes.
        val onPlay = remember(main, video) { { main.watch(video) } }
        val onMenu = remember(main, video) { { main.menuVideo.value = video } }
        // The progress falls back to 0f when the map has no entry for this video's id.
        VideoRow(
            video,
            onClick = onPlay,
            onMenu = onMenu,
            progress = progress[video.id] ?: 0f
        )
}
