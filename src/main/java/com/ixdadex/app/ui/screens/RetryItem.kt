/*
 * Shows the feed's error text as an empty state, followed by a centered button that asks the Home
 * view model to load the current tab again.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.ixdadex.app.data.HomeTab
import com.ixdadex.app.ui.components.EmptyState

/** Estado de erro com botão que recarrega a aba atual. */
private class RetryItem(
    private val feed: FeedState,
    private val vm: HomeViewModel,
    private val tab: State<HomeTab>,
) {
    @Composable operator fun LazyItemScope.invoke() {
        EmptyState(title = "Não carregou", body = feed.error)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // tab.value is read when the button is clicked, not when the item is composed, so the
            // reload targets whichever tab is selected at that moment.
            TextButton(onClick = { vm.load(tab.value, true) }) { Text("Tentar de novo") }
        }
    }
}
