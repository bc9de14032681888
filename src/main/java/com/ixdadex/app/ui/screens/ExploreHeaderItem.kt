/*
 * Draws a header row with a headline title and a search icon button. The title takes all the width
 * the button leaves, and tapping the button calls openSearch with null.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state; its only user action goes out through openSearch.
 */
@Composable
internal fun ExploreSearchHeader(openSearch: (String?) -> Unit) {
        // statusBarsPadding comes before the fixed padding, so the 10dp top gap starts below the
        // status bar inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, end = 6.dp, top = 10.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) stretches the title over the free width, which pushes the button to the
            // row's end.
            Text(
                "Explorar",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f),
            )
            // Always passes null to openSearch.
            IconButton(onClick = { openSearch(null) }) {
                Icon(Icons.Filled.Search, contentDescription = null)
            }
        }
    }
