/*
 * Applies contentType to the item at a given index and returns its result, which may be null.
 */
package com.ixdadex.app.ui.watch

private class WatchDetailsTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
