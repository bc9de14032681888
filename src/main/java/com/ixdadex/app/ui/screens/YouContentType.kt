package com.ixdadex.app.ui.screens

// Maps a lazy-list index to the content type of the item at that index.
class YouContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is within items, so items must match the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
