/*
 * Draws one chip per SearchKind entry, labelled by its label, and runs the search again with the
 * kind whose chip is tapped.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdadex.app.data.SearchKind
import com.ixdadex.app.ui.components.ChipRow

@Composable
private fun LazyItemScope.SearchKindChips(vm: SearchViewModel, kind: State<SearchKind>) {
    val kinds = SearchKind.entries
    // The second argument is the current kind's position in entries; a tap on chip 2 runs
    // vm.search(k = entries[2]).
    ChipRow(kinds.map { it.label }, kinds.indexOf(kind.value), { vm.search(k = kinds[it]) }, Modifier.padding(bottom = 10.dp))
}
