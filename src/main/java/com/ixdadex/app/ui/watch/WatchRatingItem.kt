/*
 * Draws a pill-shaped like/dislike control for a video, split into two clickable halves by a thin
 * divider. The user's own rating is looked up by video id in the rating map. True fills the
 * thumbs-up, false fills the thumbs-down, and a missing entry leaves both outlined. Each half
 * calls the view model's rate with the id and true or false, and both halves are disabled while
 * video is null. The counts come from likes and votes and are formatted by compactCount.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.ThumbDownOffAlt
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material.icons.rounded.ThumbUpOffAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ixdadex.app.data.Video
import com.ixdadex.app.data.Votes
import com.ixdadex.app.data.compactCount
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.theme.Cores

@Composable
internal fun LazyItemScope.WatchRatingItem(video: Video?, model: MainViewModel, rating: State<Map<String, Boolean>>, likes: Long?, votes: Votes?) {
    // This is null when the video is missing or unrated, so both the myRating == true and == false
    // checks below fail and both icons stay outlined.
    val myRating = video?.id?.let { rating.value[it] }
    // Unknown likes show a dash, while unknown dislikes drop their text entirely.
    val likesText = likes?.let(::compactCount) ?: "-"
    // A negative dislike count means the number is unknown, so it is hidden.
    val dislikesText = (votes?.dislikes ?: -1L)
        .takeIf { it >= 0L }
        ?.let(::compactCount)
    // RoundedCornerShape(50) means 50 percent corners, which makes the ends fully round at any
    // height.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(50)).background(Cores.Superficie2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is the like half; its padding is 14 outer and 12 inner, the mirror of the dislike
        // half, so the wider gaps sit at the pill's rounded ends.
        Row(
            modifier = Modifier
                .clickable(enabled = video != null) { video?.let { model.rate(it.id, true) } }
                .padding(start = 14.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (myRating == true) Icons.Rounded.ThumbUp else Icons.Rounded.ThumbUpOffAlt,
                contentDescription = "Gostei",
                modifier = Modifier.size(18.dp),
                tint = if (myRating == true) Cores.Acento else Cores.Texto,
            )
            Spacer(Modifier.width(6.dp))
            Text(likesText, style = MaterialTheme.typography.labelLarge)
        }
        Box(Modifier.width(1.dp).height(20.dp).background(Cores.Borda))
        Row(
            modifier = Modifier
                .clickable(enabled = video != null) { video?.let { model.rate(it.id, false) } }
                .padding(start = 12.dp, top = 8.dp, end = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (myRating == false) Icons.Rounded.ThumbDown else Icons.Rounded.ThumbDownOffAlt,
                contentDescription = "Não gostei",
                modifier = Modifier.size(18.dp),
                tint = if (myRating == false) Cores.Acento else Cores.Texto,
            )
            // When dislikes are hidden the spacer is skipped too, so the thumb is not followed by
            // an empty gap.
            if (dislikesText != null) {
                Spacer(Modifier.width(6.dp))
                Text(dislikesText, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
