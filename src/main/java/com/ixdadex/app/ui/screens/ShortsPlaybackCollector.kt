package com.ixdadex.app.ui.screens

import androidx.compose.runtime.State
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

private class ShortsPlaybackCollector(
    private val main: MainViewModel,
    private val vm: ShortsViewModel,
    private val items: State<List<Video>>,
) : FlowCollector<Int> {
    /**
     * With 10 items, index 7 or later calls more(); repeat calls while loading are dropped.
     */
    override suspend fun emit(value: Int) {
        // Skips indexes outside the current list, e.g. a page reported before items load.
        items.value.getOrNull(value) ?: return
        // Um Short na camada persistente.
        main.playShort(items.value[value], items.value)
        // Encosta no fim da fila: puxa mais.
        vm.ensureNear(value)
    }
}
