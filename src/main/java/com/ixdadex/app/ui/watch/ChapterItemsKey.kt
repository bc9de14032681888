package com.ixdadex.app.ui.watch

import com.ixdadex.app.data.Chapter

class ChapterItemsKey(
    private val key: (Chapter) -> Any,
    private val items: List<Chapter>
) : (Int) -> Any? {
    /**
     * Maps a list position to the key of the chapter at that position. An index outside items
     * throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
