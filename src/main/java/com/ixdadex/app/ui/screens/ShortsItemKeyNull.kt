/*
 * A single shared function that returns null for every item, whatever its value.
 */
package com.ixdadex.app.ui.screens

private object ShortsItemKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
