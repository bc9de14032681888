/*
 * Turns a per-track key function into an index-based lookup over items. An index out of range
 * throws.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Track

class TrackCarouselKey(
    private val key: (Track) -> Any?,
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
