/*
 * Gives null as the content type for every subscription, whatever its fields.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.db.SubscriptionEntity

internal object AccountListNoContentType : (SubscriptionEntity) -> Nothing? {
    override fun invoke(item: SubscriptionEntity): Nothing? = null
}
