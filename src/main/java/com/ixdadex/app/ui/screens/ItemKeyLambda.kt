package com.ixdadex.app.ui.screens

class ItemKeyLambda<T>(private val key: Function1<T?, Any>, private val items: List<T?>) : Function1<Int, Any> {
    /**
     * Maps an index to its item's key; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
