/*
 * Turns a list index into a key by applying the key function to that item; an out-of-range index
 * throws.
 */
package com.ixdadex.app.ui.screens

private class ShortsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
