/*
 * Draws one ranked entry of an explore video list. It shows a rank number and the video's watch
 * progress. Tapping the row watches the video, and the menu action stores the video in
 * main.menuVideo.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.components.VideoRow
import com.ixdadex.app.ui.theme.Cores

@Composable
internal fun exploreVideoItem(
    items: List<Video>,
    main: MainViewModel,
    progressMap: Map<String, Float>,
    vid: Video,
) {

        // Rank of the video in the list shown.
        val index = items.indexOf(vid)

        // Videos with no entry in the map show 0 progress.
        val progress = progressMap[vid.id] ?: 0f

        // The rank shown is index+1, so the first video reads 1. Indexes 0 to 2 (the top three)
        // use the accent colour. If the video is missing from items, indexOf gives -1, and the
        // rank reads 0 in the accent colour.
        VideoRow(
            vid,
            { main.watch(vid) },
            { main.menuVideo.value = vid },
            progress = progress,
            leading = { Text((index+1).toString(), Modifier.width(30.dp).padding(top = 18.dp),color = if(index < 3) Cores.Acento else Cores.TextoApagado, fontSize = 20.sp, fontWeight = FontWeight.Black) }
        )
    }
