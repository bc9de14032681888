/*
 * Turns a per-subscription content-type function into an index lookup over the list it was given.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.db.SubscriptionEntity

internal class AccountListContentTypeAt(private val contentType: (SubscriptionEntity) -> String?, private val items: List<SubscriptionEntity>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
