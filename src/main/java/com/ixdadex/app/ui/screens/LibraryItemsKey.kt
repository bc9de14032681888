/*
 * Maps a list index to the key computed for that item.
 */
package com.ixdadex.app.ui.screens

class LibraryItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>): (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
