/*
 * Draws the history section: a clickable header, then one of three bodies chosen from account,
 * accountHistory and shownHistory. A spinner shows while an account exists but its history is
 * still null. A hint text shows when shownHistory is empty. Otherwise a horizontal LazyRow passes
 * each video, with progress and main, to HistoryRowContent.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdadex.app.data.Account
import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.theme.Cores

// Seção Histórico (LazyRow horizontal)
@Composable
internal fun youScreenHistory(
    openList: (String) -> Unit,
    shownHistory: List<Video>,
    progress: Map<String, Float>,
    main: MainViewModel,
    account: Account?,
    accountHistory: List<Video>?
) {
                    // The whole header row is the tap target, so the title and the arrow both open
                    // the "history" list, the same key the "Histórico completo" row sends.
                    Row(
                        Modifier.fillMaxWidth().clickable { openList("history") }.padding(start = 16.dp, end = 8.dp, top = 14.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Histórico", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = "Ver tudo", tint = Cores.TextoFraco)
                    }
                    // A null accountHistory with a non-null account counts as loading; with no
                    // account this branch is skipped and shownHistory alone decides the body.
                    if (account != null && accountHistory == null) {
                        // Carregando
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Cores.Acento)
                        }
                    } else if (shownHistory.isEmpty()) {
                        Text("Os vídeos que você assistir aparecem aqui.", color = Cores.TextoFraco, modifier = Modifier.padding(horizontal = 16.dp))
                    } else {
                        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Each item is keyed by its video id with a "y" prefix, so id abc
                            // becomes key yabc, and the row keeps item state when entries move;
                            // only the index is passed, and HistoryRowContent reads the video from
                            // the list itself.
                            items(count = shownHistory.size, key = { idx -> "y${shownHistory[idx].id}" }) { idx -> HistoryRowContent(shownHistory, main, progress, idx) }
                        }
                    }
                    // The spacer sits after all three branches, so the section always ends with a
                    // 10 dp gap.
                    Spacer(Modifier.height(10.dp))
        }
