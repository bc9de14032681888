package com.ixdadex.app.ui.screens

/** Default content type for list items: none. */
object LibraryItemsNoKey: Function1<Any?, Nothing?> {
  /**
   * Returns null for every item, so all items share one content type.
   */
  public override fun invoke(item: Any?): Nothing? {
    return null
  }
}
