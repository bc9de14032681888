/*
 * A key function that returns null for every item, whatever it is.
 */
package com.ixdadex.app.ui.screens

object KioskNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
