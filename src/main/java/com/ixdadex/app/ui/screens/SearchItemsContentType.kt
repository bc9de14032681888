/*
 * Adapts a per-item contentType lambda to index-based lookup by reading items[index].
 */
package com.ixdadex.app.ui.screens

private class SearchItemsContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
