package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdadex.app.data.Track
import com.ixdadex.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LocalListHeader(
    private val kind: String,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val main: MainViewModel,
    private val tracks: State<List<Track>>
) {
    @Composable
    operator fun invoke(header: LazyItemScope) {
        kotlin.with(header) {
            BackBar(if (kind == "history") "Histórico" else "Assistir depois", onBack) {
                // The clear action appears only on a non-empty history list. Any other kind gets
                // the "Assistir depois" title and no button.
                if (kind == "history" && tracks.value.isNotEmpty()) {
                    TextButton(onClick = {
                        scope.launch {
                            // History and progress are cleared in sequence in one coroutine, so if
                            // clearHistory throws, progress stays untouched.
                            main.graph.library.clearHistory()
                            main.graph.library.clearProgress()
                        }
                    }) { androidx.compose.material3.Text("Limpar") }
                }
            }
        }
    }
}
