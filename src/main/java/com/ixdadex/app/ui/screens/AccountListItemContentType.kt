/*
 * Gives every index a null content type, reading items[index] first so out-of-range indices throw.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video

private class AccountListItemContentType(
    private val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
