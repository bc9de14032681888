package com.ixdadex.app.ui.screens

/** Default content type for list items: none. */
object LibraryItemsNoKey: (Any?) -> Nothing? {
  /**
   * Returns null for every item, so all items share one content type.
   */
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
