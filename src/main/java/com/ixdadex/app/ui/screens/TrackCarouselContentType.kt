/*
 * Turns a per-track content-type function into an index-based lookup over items.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Track

class TrackCarouselContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
