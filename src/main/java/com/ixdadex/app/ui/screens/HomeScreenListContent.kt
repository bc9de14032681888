package com.ixdadex.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.ixdadex.app.data.Account
import com.ixdadex.app.data.AppUpdate
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.HomeTab
import com.ixdadex.app.data.Track
import com.ixdadex.app.data.Video
import com.ixdadex.app.data.avisoAtualizacao
import com.ixdadex.app.ui.MainViewModel
import kotlin.enums.EnumEntries

/**
 * Lays out the home feed in a fixed order: top, update banner, tabs, resume row, feed state,
 * videos.
 */
private class HomeScreenListContent(
    private val list: LazyListState,
    private val contentPadding: PaddingValues,
    private val openSearch: () -> Unit,
    private val openYou: () -> Unit,
    private val account: State<Account>,
    private val updateEstado: State<AppUpdate.Estado>,
    private val main: MainViewModel,
    private val context: Context,
    private val tabs: EnumEntries<HomeTab>,
    private val tab: State<HomeTab>,
    private val vm: HomeViewModel,
    private val forYou: Boolean,
    private val resume: List<Track>,
    private val progress: State<Map<String, Float>>,
    private val feed: FeedState,
    private val videos: List<Video>,
    private val openChannel: (ChannelRef) -> Unit,
    private val shorts: State<List<Video>>,
    private val openShorts: (Video) -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = list,
            contentPadding = contentPadding,
        ) {
            // Fixed keys keep rows tied to their state as optional rows above them appear or
            // vanish.
            item(key = "topo") {
                TopSection(
                    openSearch,
                    openYou,
                    account
                )
            }
            val atualizacao = avisoAtualizacao(updateEstado.value)
            if (atualizacao != null) {
                item(key = "atualizacao") {
                    AppUpdateBanner(atualizacao, main, context)
                }
            }
            item(key = "abas") {
                TabsRow(
                    tabs,
                    vm,
                    tab
                )
            }
            // The resume row shows only on the "for you" feed and only when there is something to
            // resume.
            if (forYou && resume.isNotEmpty()) {
                item(key = "continuar") {
                    ContinueRow(
                        resume,
                        progress,
                        main
                    )
                }
            }
            when {
                // An error replaces the list only when nothing loaded; with videos present the
                // error is not shown.
                feed.error != null && videos.isEmpty() -> item {
                    ErrorBlock(
                        feed,
                        vm,
                        tab
                    )
                }
                videos.isEmpty() && feed.loading -> item { LoadingItem() }
                videos.isEmpty() && !feed.loading -> item { EmptyItem() }
            }
            // Prefix h keeps video keys apart from the fixed keys; duplicate video ids would make
            // the list throw.
            videos.forEachIndexed { i, video ->
                item(key = "h${video.id}") {
                    VideoRow(
                        video,
                        main,
                        progress,
                        openChannel
                    )
                }
                // Bloco Shorts logo após o terceiro vídeo, só no feed “Para você”.
                if (forYou && i == 2 && shorts.value.isNotEmpty() && !main.prefs.hideShorts) {
                    // Added at most once, since i is 2 only once; fewer than three videos means no
                    // shorts row.
                    item(key = "shorts") { ShortsRow(openShorts, shorts) }
                }
            }
            // Shown below existing videos while more load; an empty list shows LoadingItem
            // instead.
            if (feed.loading && videos.isNotEmpty()) item { LoadingMoreItem() }
        }
    }
}
