/*
 * Returns null as the content type for every index, after reading items at that index.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video

private class ExploreItemContentType(
    private val items: List<Video>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
