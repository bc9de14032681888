package com.ixdadex.app.ui.screens

// Maps every item to a null value, used as the default content type.
internal object NullItemKey : (Any) -> Any? {
    /**
     * Every item gets the same null content type, so the lazy list treats all items as
     * interchangeable for reuse.
     */
    override fun invoke(item: Any) = null
}
