/*
 * Turns a list index into a key by applying key to the item there.
 */
package com.ixdadex.app.ui.watch

private class WatchDetailsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws.
        return key(items[index])

    }


}
