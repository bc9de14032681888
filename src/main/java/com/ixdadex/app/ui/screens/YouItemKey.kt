package com.ixdadex.app.ui.screens

// Maps a lazy-list index to the key of the item at that index.
class YouItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is within items, so items must match the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
