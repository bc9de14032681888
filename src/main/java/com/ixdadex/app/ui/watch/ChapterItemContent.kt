/*
 * Draws one chapter from a fixed list as a tappable card inside a lazy list item. The chapter is
 * looked up by its position, then shown as a thumbnail, a title and its start time. Tapping the
 * card passes that chapter to the onClick callback.
 */
package com.ixdadex.app.ui.watch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.Chapter
import com.ixdadex.app.data.formatDuration
import com.ixdadex.app.ui.components.Thumb
import com.ixdadex.app.ui.theme.Cores

/**
 * One chapter card with a fixed 150.dp width. index must lie within items.
 */
class ChapterItemContent(
    private val items: List<Chapter>,
    private val onClick: (Chapter) -> Unit
) {
    /**
     * Called for each list position. Because items and onClick are fixed at construction, showing
     * a different list needs a new instance.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val ch: Chapter = items[index]
        // Clip comes before clickable so the press ripple stays inside the rounded 10.dp corners.
        Column(
            modifier = Modifier.width(150.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                    // Passes the Chapter object found for this position, not the index.
                    onClick(ch)
                }
        ) {
            // The thumbnail spans the card's width and uses the card's corner radius, so their
            // edges line up.
            Thumb(
                ch.thumb,
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                small = true
            )
            // Titles longer than two lines end in an ellipsis, which keeps the card height
            // bounded.
            Text(
                ch.title,
                modifier = Modifier.padding(top = 4.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall
            )
            // Start time of the chapter, "0:00" when the formatter yields nothing
            Text(
                formatDuration(ch.startSec.toLong()).ifEmpty { "0:00" },
                color = Cores.Acento,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
