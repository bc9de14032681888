package com.ixdadex.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixdadex.app.NxApp
import com.ixdadex.app.data.FeedItem
import com.ixdadex.app.data.HomeTab
import com.ixdadex.app.data.Video
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Home: um feed por aba, com paginação e recarga. Abas sem kiosk usam o feed da conta do YouTube
 * quando logado; senão, recomendações montadas localmente ([forYou]).
 */
class HomeViewModel : ViewModel() {
    private val graph = NxApp.graph

    val tab = MutableStateFlow(HomeTab.PRA_VOCE)
    /**
     * Per-tab state; put replaces the whole map on every change so collectors get a new value, and
     * a tab with no entry has never started loading.
     */
    val feeds = MutableStateFlow<Map<HomeTab, FeedState>>(emptyMap())
    val shorts = MutableStateFlow<List<Video>>(emptyList())

    /**
     * Switching tabs only triggers a load when the tab has no state or an empty video list, so a
     * filled tab keeps its feed.
     */
    fun select(t: HomeTab) {
        tab.value = t
        val s = feeds.value[t]
        if (s == null || s.videos.isEmpty()) load(t)
    }

    private fun put(t: HomeTab, s: FeedState) { feeds.value = feeds.value + (t to s) }
    private fun videosOf(items: List<FeedItem>): List<Video> = items.mapNotNull { (it as? FeedItem.V)?.video }

    /** Primeira carga da aba (ou reload via [refresh]). */
    fun load(t: HomeTab, refresh: Boolean = false) {
        val cur = feeds.value[t] ?: FeedState()
        if (cur.loading) return
        // A refresh discards the old list and tokens, while a plain load keeps current videos and
        // clears only the error; the loading flag set here makes overlapping calls for the same
        // tab return early.
        put(t, if (refresh) FeedState(loading = true) else cur.copy(loading = true, error = null))
        // Shorts are fetched only for PRA_VOCE, and only on refresh or while the shorts list is
        // still empty.
        if (t == HomeTab.PRA_VOCE && (refresh || shorts.value.isEmpty())) loadShorts()
        viewModelScope.launch {
            runCatching {
                val kiosk = t.kiosk
                if (kiosk != null) {
                    val p = graph.youtube.kiosk(kiosk)
                    FeedState(videosOf(p.items), p.next)
                } else if (graph.ytAccount.loggedIn) {
                    // An account feed failure is swallowed here, so it falls back to the local mix
                    // instead of reaching onFailure.
                    val yt = runCatching { graph.ytAccount.home() }.getOrNull()
                    // Fewer than 4 account videos besides shorts count as an unusable feed, and the
                    // local mix is used instead.
                    if (yt != null && yt.videos.count { !it.isShort } >= 4) FeedState(yt.videos.filter { !it.isShort }, cont = yt.continuation)
                    else FeedState(forYou())
                } else FeedState(forYou())
            }.onSuccess { fs ->
                put(t, fs)
            }.onFailure { e ->
                if (t == HomeTab.EM_ALTA) {
                    // Only EM_ALTA gets a second try with the trending_music kiosk; if that also
                    // fails, the original error message is stored.
                    val p = runCatching { graph.youtube.kiosk("trending_music") }.getOrNull()
                    if (p != null) { put(t, FeedState(videosOf(p.items), p.next)); return@launch }
                }
                put(t, FeedState(error = e.message ?: "Não carregou"))
            }
        }
    }

    /** Estende o feed da aba com a próxima página. */
    fun more(t: HomeTab) {
        val cur = feeds.value[t] ?: return
        if (cur.loading) return
        val next = cur.next
        val cont = cur.cont
        // In the states built by load, kiosk feeds set only next and account feeds only cont,
        // while the local mix sets neither and so never pages.
        if (next == null && cont == null) return
        put(t, cur.copy(loading = true))
        viewModelScope.launch {
            // A failed page clears both tokens in onFailure, which stops further paging for this
            // tab until a reload.
            runCatching {
                val (vids, np, nc) = if (cont != null) {
                    val r = graph.ytAccount.home(cont)
                    Triple(r.videos.filter { !it.isShort }, null, r.continuation)
                } else {
                    val p = graph.youtube.kiosk(t.kiosk!!, next)
                    Triple(videosOf(p.items), p.next, null)
                }
                vids to Pair(np, nc)
            }.onSuccess { (vids, nn) ->
                val merged = (cur.videos + vids).distinctBy { it.id }
                put(t, cur.copy(videos = merged, next = nn.first, cont = nn.second, loading = false))
            }.onFailure { put(t, cur.copy(loading = false, next = null, cont = null)) }
        }
    }

    /**
     * Runs on its own; a failure leaves shorts unchanged, and success keeps at most 12 results.
     */
    private fun loadShorts() {
        viewModelScope.launch {
            runCatching { graph.ytAccount.searchShorts("shorts brasil") }
                .onSuccess { shorts.value = it.videos.take(12) }
        }
    }

    /**
     * Recomendações locais: related dos vídeos recentes do histórico + vídeos dos canais assinados;
     * se nada sobrar, cai nos kiosks de trending.
     */
    private suspend fun forYou(): List<Video> = coroutineScope {
        val history = graph.library.history(12).first()
        // Up to 6 history entries whose ids don't start with "ext-" seed related lookups, and 4
        // random subscriptions add channel videos.
        val seeds = history.filter { !it.id.startsWith("ext-") }.take(6)
        val subs = graph.library.subscriptions.first().shuffled().take(4)
        val prog = graph.library.progress.first()

        // Lookups run in parallel inside coroutineScope; a failing one contributes an empty list,
        // so candidates number at most 6×8 + 4×3 = 60.
        val fromRelated = seeds.map { s -> async { runCatching { graph.youtube.watch(s.id).related.take(8) }.getOrElse { emptyList() } } }
        val fromSubs = subs.map { ch -> async { runCatching { graph.youtube.channel(ch.url).videos.take(3) }.getOrElse { emptyList() } } }

        // The pool drops duplicates, videos with progress of 0.9 or more (missing counts as 0),
        // the seeds themselves and shorts, then shuffles.
        val pool = (fromRelated.awaitAll().flatten() + fromSubs.awaitAll().flatten())
            .distinctBy { it.id }
            .filter { (prog[it.id] ?: 0f) < 0.9f && it.id !in seeds.map { s -> s.id } && !it.isShort }
            .shuffled()

        // If the Trending kiosk call fails, trending_music is used, and only its failure
        // propagates to load's onFailure.
        if (pool.isNotEmpty()) pool
        else runCatching { graph.youtube.kiosk("Trending").items }.getOrNull()?.let { videosOf(it) }
            ?: videosOf(graph.youtube.kiosk("trending_music").items)
    }
}
