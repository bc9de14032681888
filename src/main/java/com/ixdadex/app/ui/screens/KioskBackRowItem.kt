/*
 * Holds a title and back callback so a lazy-list item can render them as a BackRow.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class KioskBackRowItem(
    val title: String,
    val onBack: () -> Unit
)

@Composable
internal fun KioskBackRowItem.invoke(scope: LazyItemScope) {
    BackRow(title, onBack)
}
