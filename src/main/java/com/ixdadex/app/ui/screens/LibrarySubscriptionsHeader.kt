package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.db.SubscriptionEntity

/** Header of the subscriptions section, showing the number of subscribed channels. */
internal class LibrarySubscriptionsHeader(private val subs: State<List<SubscriptionEntity>>) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // No action is passed, so this header never offers "see all"; the count follows subs.
    Header("Canais inscritos (${subs.value.size})", null, {})
  }
}
