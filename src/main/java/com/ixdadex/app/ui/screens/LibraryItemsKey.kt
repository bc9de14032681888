package com.ixdadex.app.ui.screens

class LibraryItemsKey(private val key: Function1<Any?, Any>, private val items: List<Any?>): Function1<Int, Any> {
  /**
   * index must lie within items, or get throws.
   */
  public override fun invoke(index: Int): Any {
    return key.invoke(items.get(index))
  }
}
