/*
 * Wraps a per-item content-type lambda as an index lookup, so index must lie within items.
 */
package com.ixdadex.app.ui.screens

internal class ItemContentTypeFunction<T>(  
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
