/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.ixdadex.app.ui.screens

internal data class ItemKeyAt<T>(
    val key: (T) -> Any,
    val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
