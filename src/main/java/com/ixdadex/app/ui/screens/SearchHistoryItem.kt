/*
 * Adds one row per suggestion to a lazy list, each pair giving the text and whether it comes from
 * saved history. Tapping a row hides the keyboard and searches that text, while the trailing
 * button either removes a history entry or only fills the search field.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.theme.Cores

internal fun LazyListScope.SearchHistoryItem(
    items: List<Pair<String, Boolean>>,
    keyboard: SoftwareKeyboardController?,
    vm: SearchViewModel,
    main: MainViewModel,
    history: MutableState<List<String>>,
) {
    // Each pair is split into its text and history flag. No key is passed, so rows are tracked by
    // their position in the list.
    items(items) { (text, isHistory) ->
        val click: () -> Unit = {
            keyboard?.hide()
            vm.search(text)
        }

        // The click handler is set before the padding, so the padded area is also tappable.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = click).padding(start = 20.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (isHistory) Icons.Rounded.History else Icons.Rounded.Search,
                null, Modifier.size(20.dp), tint = Cores.TextoFraco,
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text the width left after the icon and spacer, so long text is
            // cut to one line with an ellipsis and does not push the trailing button out.
            Text(text, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // Both the stored prefs and the shown state are updated, so the row disappears at
            // once. List minus drops only the first equal entry, so ["a","b","a"] - "a" gives
            // ["b","a"].
            if (isHistory) {
                // remover o PRÓPRIO item do histórico.
                IconButton(onClick = {
                    main.prefs.removeSearch(text)
                    history.value = history.value - text
                }) {
                    Icon(Icons.Rounded.Close, null)
                }
            } else {
                // Only sets the text, whereas tapping the row calls search.
                IconButton(onClick = { vm.setText(text) }) {
                    Icon(Icons.Rounded.Search, null)
                }
            }
        }
    }
}
