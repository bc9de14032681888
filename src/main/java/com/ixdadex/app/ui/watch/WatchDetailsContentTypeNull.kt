/*
 * Returns null for any argument, so no value gets a content type.
 */
package com.ixdadex.app.ui.watch

private object WatchDetailsContentTypeNull : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
