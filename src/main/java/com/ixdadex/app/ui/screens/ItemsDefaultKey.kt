package com.ixdadex.app.ui.screens

/** Default content type for lazy list items: none. */
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so no item is told apart from another.
     */
    override fun invoke(item: Any?): Any? = null
}
