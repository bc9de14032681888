package com.ixdadex.app.ui.watch

import com.ixdadex.app.data.Chapter

class ChapterItemsContentType(
    private val contentType: (Chapter) -> Any?,
    private val items: List<Chapter>
) : (Int) -> Any? {
    /**
     * Maps a list position to the content type of the chapter there. An index outside items
     * throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
