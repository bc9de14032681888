/*
 * Turns a list index into a content type by fetching that item and passing it to the given
 * function; an index outside the list throws.
 */
package com.ixdadex.app.ui.screens

private class ShortsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
