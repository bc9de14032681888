/*
 * Subscription row keyed by url, so subscribing again to the same url replaces it.
 */
package com.ixdadex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "subscriptions")
data class SubscriptionEntity(
    @PrimaryKey val url: String,
    val name: String,
    val avatar: String?,
    val at: Long,
)
