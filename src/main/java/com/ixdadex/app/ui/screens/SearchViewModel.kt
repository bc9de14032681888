/*
 * Holds the search screen state as flows: typing updates the text and debounced suggestions,
 * search() loads the first page, and more() appends later pages using the stored page token.
 * submitted marks a query that was run; editing the text clears it, and setKind and more() act
 * only while it is set. search, more and clear share one searchJob, so starting one cancels the
 * running request.
 */
package com.ixdadex.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixdadex.app.NxApp
import com.ixdadex.app.data.FeedItem
import com.ixdadex.app.data.SearchKind
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.schabi.newpipe.extractor.Page

class SearchViewModel : ViewModel() {
    private val graph = NxApp.graph

    val text = MutableStateFlow("")
    val suggestions = MutableStateFlow<List<String>>(emptyList())
    val results = MutableStateFlow<List<FeedItem>>(emptyList())
    val kind = MutableStateFlow(SearchKind.TUDO)
    val loading = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    val submitted = MutableStateFlow<String?>(null)

    /**
     * Token for the next results page; null means there is no search or no further page, so more()
     * returns early.
     */
    private var next: Page? = null
    private var suggestJob: Job? = null
    private var searchJob: Job? = null

    fun type(t: String) { setText(t); suggest(t) }

    fun setText(t: String) {
        text.value = t
        // Any edit drops the submitted query, so setKind and more() do nothing until search runs
        // again.
        submitted.value = null
    }

    fun suggest(t: String) {
        // Cancelling first means a keystroke during the delay discards the earlier request, so
        // only the latest text is queried.
        suggestJob?.cancel()
        if (t.isBlank()) {
            suggestions.value = emptyList()
            return
        }
        // Short debounce before asking for suggestions
        suggestJob = viewModelScope.launch {
            delay(180)
            suggestions.value = graph.youtube.suggestions(t)
        }
    }

    fun search(q: String = text.value, k: SearchKind = kind.value) {
        val query = q.trim()
        if (query.isEmpty()) return
        text.value = query
        kind.value = k
        submitted.value = query
        graph.prefs.rememberSearch(query)
        // Cancel before resetting state so a stale job cannot write its results over the new
        // query's.
        searchJob?.cancel()
        loading.value = true
        error.value = null
        results.value = emptyList()
        next = null
        searchJob = viewModelScope.launch {
            // A cancelled job rethrows instead of showing an error, so it skips the loading reset
            // below.
            runCatching { graph.youtube.search(query, k) }
                .onSuccess { results.value = it.items; next = it.next }
                .onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "Não deu pra buscar" }
            loading.value = false
        }
    }

    /** Limpa a busca enviada e seus resultados. */
    fun clear() {
        searchJob?.cancel()
        results.value = emptyList()
        error.value = null
        // Reset here because a cancelled job never reaches its own loading reset.
        loading.value = false
        next = null
        submitted.value = null
    }

    /** Troca o tipo; com uma busca enviada, refaz a busca nesse tipo. */
    fun setKind(k: SearchKind) {
        kind.value = k
        submitted.value?.let { search(it, k) }
    }

    fun more() {
        val n = next ?: return
        val q = submitted.value ?: return
        // Blocks overlapping page loads, including while the first page is still loading.
        if (loading.value) return
        loading.value = true
        // Kept as the search job, so a new search or clear() cancels this page too.
        searchJob = viewModelScope.launch {
            runCatching { graph.youtube.search(q, kind.value, n) }
                .onSuccess {
                    // Append the next page, dropping items already shown
                    val seen = HashSet<String>()
                    // seen.add returns false for a repeated key, so the first copy is kept: old
                    // [a, b] plus new [b, c] gives [a, b, c].
                    results.value = (results.value + it.items).filter { i -> seen.add(i.key) }
                    next = it.next
                }
                .onFailure { if (it is CancellationException) throw it; next = null }
            loading.value = false
        }
    }
}
