/*
 * Draws the Home "Continuar assistindo" block: a section title, a horizontal row of resume cards
 * and bottom spacing. It is built from the tracks, a progress state keyed by track id and the main
 * view model, then invoked inside a lazy-list item.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdadex.app.data.Track
import com.ixdadex.app.ui.MainViewModel

/** Seção "Continuar assistindo" da Home. */
private class ResumeShelf(
    private val resume: List<Track>,
    private val progress: State<Map<String, Float>>,
    private val main: MainViewModel,
) {
    @Composable operator fun LazyItemScope.invoke() {
        Section("Continuar assistindo")
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys are "c" plus the track id, so id "42" gives "c42". Ids must be unique within
            // resume because LazyRow needs distinct keys. A track missing from the progress map
            // shows 0f.
            items(resume, key = { "c" + it.id }) { t ->
                ResumeCard(t, progress.value[t.id] ?: 0f) { main.watch(t) }
            }
        }
        Spacer(Modifier.height(18.dp))
    }
}
