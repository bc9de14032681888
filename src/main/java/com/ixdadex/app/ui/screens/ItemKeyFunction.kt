/*
 * Wraps a per-item key lambda as an index lookup over items.
 */
package com.ixdadex.app.ui.screens

internal class ItemKeyFunction<T>(  
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
