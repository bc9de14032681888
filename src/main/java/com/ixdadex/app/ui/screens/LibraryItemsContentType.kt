/*
 * Maps a list index to the content type of the item there.
 */
package com.ixdadex.app.ui.screens

class LibraryItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
