/*
 * Adds one list item that loads channel art from a URL with Coil, filling the width minus 12 dp on
 * each side and clipping to 12 dp rounded corners.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

/** Banner-style channel art, rounded and inset. */
internal fun LazyListScope.channelArt(imageUrl: String) {
    item {
        // Height is the padded width divided by 5.5 (330 dp gives 60 dp); Crop fills that box and
        // trims the overflow.
        AsyncImage(
            imageUrl, null,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .aspectRatio(5.5f)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
    }
}
