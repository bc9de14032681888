/*
 * Turns a per-subscription key function into an index lookup over the list it was given.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.db.SubscriptionEntity

internal class AccountListKeyAt(private val key: (SubscriptionEntity) -> String, private val items: List<SubscriptionEntity>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
