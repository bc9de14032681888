package com.ixdadex.app.ui.screens

/**
 * Ignores its argument and always returns null, whatever item is passed.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

// Default for list items: no value.
internal fun defaultKey(item: Any?): Any? = null
