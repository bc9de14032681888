package com.ixdadex.app.ui.screens

class ItemContentTypeLambda<T>(
    private val contentType: Function1<T?, Any?>,
    private val items: List<T?>,
) : Function1<Int, Any?> {
    /**
     * Passes the item at index, possibly null, to contentType unchanged.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
