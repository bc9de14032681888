package com.ixdadex.app.ui.screens

class LibraryItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>): Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? {
    // Looks up the element at index and delegates; an index outside items throws.
    return contentType.invoke(items.get(index))
  }
}
