/*
 * Renders the shorts shelf as a lazy-list item. Reading shorts.value during composition makes the
 * shelf recompose when the list changes.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ixdadex.app.data.Video

private class ShortsItem(
    private val openShorts: (Video?) -> Unit,
    private val shorts: State<List<Video>>,
) {
    @Composable operator fun LazyItemScope.invoke() {
        ShortsShelf(shorts.value, openShorts)
    }
}
