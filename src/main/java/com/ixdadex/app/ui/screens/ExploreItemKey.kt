/*
 * Builds each lazy item's key by passing the index and its video to key.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video

private class ExploreItemKey(
    private val key: (Int, Video) -> Any,
    private val items: List<Video>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
