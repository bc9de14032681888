/*
 * Keeps a growing, de-duplicated queue of Shorts filled by paged searches, exposed as state flows.
 * start moves a chosen video to the front and fills a short queue; ensureNear and more fetch
 * further pages, rotating through fixed queries when one runs out or fails. more returns at once
 * while the loading flag shows a fetch in progress.
 */
package com.ixdadex.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixdadex.app.Graph
import com.ixdadex.app.NxApp
import com.ixdadex.app.data.Video
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ShortsViewModel : ViewModel() {
    private val graph: Graph = NxApp.graph

    val items = MutableStateFlow<List<Video>>(emptyList())
    val loading = MutableStateFlow(false)

    private var cont: String? = null
    private var queryIndex = 0
    // Buscas usadas em rodízio quando a continuação acaba.
    private val queries = listOf(
        "shorts brasil", "shorts engraçados", "shorts música", "shorts games",
        "shorts curiosidades", "shorts futebol",
    )

    fun start(first: Video?) {
        // Example: queue [B, A] with first A becomes [A, B]; if A already leads, nothing changes.
        if (first != null && items.value.firstOrNull()?.id != first.id) {
            items.value = listOf(first) + items.value.filter { it.id != first.id }
        }
        if (items.value.size < MIN_QUEUE) more()
    }

    /** Encosta no fim da fila (a 3 do fim): puxa mais. */
    fun ensureNear(index: Int) {
        if (index >= items.value.size - 3) more()
    }

    fun more() {
        if (loading.value) return
        loading.value = true
        viewModelScope.launch {
            val q = queries[queryIndex % queries.size]
            runCatching { graph.ytAccount.searchShorts(q, cont) }
                .onSuccess { more ->
                    val merged = (items.value + more.videos).distinctBy { it.id }
                    items.value = merged
                    cont = more.continuation
                    // An exhausted or empty page moves to the next query and restarts it without a
                    // continuation.
                    if (cont == null || more.videos.isEmpty()) { queryIndex++; cont = null }
                }
                .onFailure { queryIndex++; cont = null }
            loading.value = false
        }
    }

    private companion object { const val MIN_QUEUE = 5 }
}
