package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixdadex.app.data.db.DownloadEntity
import com.ixdadex.app.ui.MainViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns the row lambda for a lazy list; idx must index items.
 */
fun downloadItemContent(
    items: List<DownloadEntity>,
    main: MainViewModel,
    scope: CoroutineScope,
    toRemoveState: MutableState<DownloadEntity?>,
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val d = items[idx]
    DownloadRow(
        d = d,
        onPlay = remember(d, main) { ItemAction1(d, main) },
        onPause = remember(scope, main, d) { ItemAction2(scope, main, d) },
        onResume = remember(scope, main, d) { ItemAction3(scope, main, d) },
        onDelete = {
            // Finished downloads are marked for removal; others are removed while keeping the file
            if (d.status == "done") {
                // Only recorded in shared state here; nothing is removed yet.
                toRemoveState.value = d
            } else {
                scope.launch {
                    main.graph.downloads.remove(d, false)
                }
            }
        }
    )
}
