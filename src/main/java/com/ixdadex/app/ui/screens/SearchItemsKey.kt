/*
 * Adapts a per-item key lambda to index-based lookup by reading items[index].
 */
package com.ixdadex.app.ui.screens

private class SearchItemsKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
