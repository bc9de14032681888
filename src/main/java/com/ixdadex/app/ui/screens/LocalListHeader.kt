/*
 * Draws the back bar for a local list, titled by kind. For a non-empty history it also adds a
 * button that clears both history and saved progress.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track
import com.ixdadex.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LocalListHeader(
    kind: String,
    onBack: () -> Unit,
    scope: CoroutineScope,
    main: MainViewModel,
    tracks: List<Track>
) {
            BackBar(if (kind == "history") "Histórico" else "Assistir depois", onBack) {
                if (kind == "history" && tracks.isNotEmpty()) {
                    TextButton(onClick = {
                        scope.launch {
                            // Both clears run in order inside one coroutine launched on the given
                            // scope, history first, so the click handler returns without waiting
                            // for them.
                            main.graph.library.clearHistory()
                            main.graph.library.clearProgress()
                        }
                    }) { Text("Limpar") }
                }
            }
        }
