package com.ixdadex.app.ui.watch

// Default content type for the chapter list: no type for any item.
object ChapterItemsNullType : (Any?) -> Nothing? {
    /**
     * Ignores the item and returns null for every input, including null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
