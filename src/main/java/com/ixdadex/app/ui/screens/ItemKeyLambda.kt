/*
 * Maps a list index to the key computed for that item.
 */
package com.ixdadex.app.ui.screens

class ItemKeyLambda<T>(private val key: (T?) -> Any, private val items: List<T?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
