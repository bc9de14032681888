/*
 * Adds one header item titled Histórico whose action opens the "history" list.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

import com.ixdadex.app.data.Track

internal fun LazyListScope.libraryHistoryHeader(
    openList: (String) -> Unit,
    history: State<List<Track>>,
) {
    item {
        // The action label is set only while history has entries, and reading history.value
        // recomposes this item when the history changes.
        val historyAction = if (history.value.isEmpty()) null else "Ver tudo"
        Header("Histórico", historyAction) { openList("history") }
    }
}
