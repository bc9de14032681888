/*
 * Draws one 170dp-wide carousel track card: a thumbnail with duration and progress, a title of up
 * to two lines and a one-line artist. A tap calls onClick with the track.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.Track
import com.ixdadex.app.ui.components.Thumb
import com.ixdadex.app.ui.theme.Cores

// item do carrossel de faixas: miniatura, título e artista; o toque chama onClick
@Composable
internal fun TrackCard(tr: Track, progress: Float?, onClick: (Track) -> Unit) {
        val shape = RoundedCornerShape(10.dp)
        val trackModifier = Modifier
            .width(170.dp)
            .clip(shape)

        // Remembered per onClick and tr, so the click action is not recreated on each
        // recomposition.
        val onTrackClick = remember(onClick, tr) { TrackClickAction(onClick, tr) }
        // clickable comes after clip, so the touch ripple stays inside the rounded 10dp corners.
        val clickModifier = trackModifier.clickable(onClick = onTrackClick)

        Column(
            clickModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null progress draws as 0f.
            Thumb(tr.thumb, Modifier.fillMaxWidth(), tr.durationSec,
                progress = progress ?: 0f,
                shape = RoundedCornerShape(10.dp))

            // A title longer than two lines ends in an ellipsis. The top padding separates it from
            // the thumbnail.
            Text(tr.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp, start = 0.dp, end = 0.dp))
            // The artist uses the faded text colour and is cut to one line.
            Text(tr.artist, color = Cores.TextoFraco, maxLines = 1,
                style = MaterialTheme.typography.labelMedium)
        }
    }
