/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.ixdadex.app.ui.screens

internal data class ItemContentTypeAt<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
