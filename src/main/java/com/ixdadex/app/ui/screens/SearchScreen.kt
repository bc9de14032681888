/*
 * Draws the search screen as a single LazyColumn: a field row on top, then either suggestion and
 * history rows or, once a query is submitted, filter chips, error and empty states, results and a
 * loading spinner. Search state comes from SearchViewModel flows and list-wide data from
 * MainViewModel flows, while local history is read from main.prefs into composable state. Typing
 * calls setText then suggest, and the IME action or a tapped row calls vm.search. Scrolling close
 * to the end calls vm.more, and whether `submitted` is null chooses which mode is drawn.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.data.SearchKind
import com.ixdadex.app.ui.MainViewModel
import com.ixdadex.app.ui.theme.Cores

@Composable
fun SearchScreen(
    main: MainViewModel,
    initial: String?,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    openChannel: (ChannelRef) -> Unit,
    openPlaylist: (PlaylistRef) -> Unit,
    vm: SearchViewModel = viewModel(),
) {
    val text by vm.text.collectAsState()
    val suggestions by vm.suggestions.collectAsState()
    val results by vm.results.collectAsState()
    val kind by vm.kind.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val submitted by vm.submitted.collectAsState()
    val progress by main.progress.collectAsState()
    val subs by main.subscribed.collectAsState()
    val blocked by main.blocked.collectAsState()
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    // History is read from prefs only when this composable first enters composition and again
    // after a removal below, so searches made here do not refresh it until the screen is composed
    // anew.
    var history by remember { mutableStateOf(main.prefs.getSearchHistory()) }

    LaunchedEffect(Unit) {
        // Runs once per entry into composition, reading `submitted` as it was then; a non-blank
        // initial query is searched straight away, otherwise the field gets focus, and if a query
        // was already submitted neither happens and the existing results stay.
        if (!initial.isNullOrBlank() && submitted == null) vm.search(initial)
        else if (submitted == null) focus.requestFocus()
    }

    // Paginação
    val nearEnd = remember {
        derivedStateOf {
            // totalItemsCount also counts the field, chip, error, empty and spinner rows, so with
            // 20 items and the last visible index at 16 the check is 16 >= 16, true; with no items
            // it is 0 >= -4, also true, which is why the effect below also needs a submitted
            // query.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    // Restarts when the flag, the submitted query or the loading state changes, so a page that
    // ends near the bottom asks for the next one once it has loaded.
    LaunchedEffect(nearEnd.value, submitted, loading) {
        if (nearEnd.value && submitted != null) vm.more()
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
    ) {
        // Barra de busca
        item(key = "campo") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, tint = Cores.Acento)
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { vm.setText(it); vm.suggest(it) },
                    modifier = Modifier.weight(1f).focusRequester(focus),
                    singleLine = true,
                    placeholder = { Text("Buscar…") },
                    trailingIcon = {
                        if (text.isNotEmpty()) IconButton(onClick = {
                            vm.setText(""); vm.suggest(""); vm.clear()
                        }) { Icon(Icons.Outlined.Close, null) }
                        else Icon(Icons.Outlined.Search, null, tint = Cores.TextoFraco)
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboard?.hide(); vm.search(text)
                    }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Cores.Acento,
                        unfocusedBorderColor = Cores.Superficie2,
                        focusedTextColor = Cores.Texto,
                        unfocusedTextColor = Cores.Texto,
                        cursorColor = Cores.Acento,
                    ),
                )
            }
        }

        // With no submitted query the body shows suggestion or history rows; otherwise it shows
        // filters and results.
        if (submitted == null) {
            // Sugestões + histórico local
            val items: List<Pair<String, Boolean>> = if (text.isBlank())
                // A blank field shows history, flagged true; any other text shows suggestions,
                // flagged false. The flag picks the icon and whether a delete button appears.
                history.map { it to true } else suggestions.map { it to false }
            // The key joins query and flag, so "cats" gives "scatstrue" as history and
            // "scatsfalse" as a suggestion, letting one string appear in both lists without a key
            // clash.
            items(items, key = { "s${it.first}${it.second}" }) { (q, isHist) ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { keyboard?.hide(); vm.search(q) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (isHist) Icons.Outlined.History else Icons.Outlined.Search, null,
                        tint = Cores.TextoFraco, modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(18.dp))
                    Text(q, color = Cores.Texto, modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The removal is written to prefs first, then the list is re-read so the
                    // `history` state changes and the rows recompose.
                    if (isHist) IconButton(onClick = {
                        main.prefs.removeSearch(q); history = main.prefs.getSearchHistory()
                    }) { Icon(Icons.Outlined.Close, null, tint = Cores.TextoFraco, modifier = Modifier.size(18.dp)) }
                }
            }
        } else {
            item(key = "filtros") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One chip per SearchKind value in declaration order; a chip is selected when
                    // its value equals the current kind, and tapping it hands the value to
                    // vm.setKind.
                    SearchKind.values().forEach { k ->
                        FilterChip(
                            selected = kind == k,
                            onClick = { vm.setKind(k) },
                            label = { Text(k.label, style = MaterialTheme.typography.labelMedium) },
                            modifier = Modifier.padding(end = 6.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                labelColor = Cores.TextoFraco,
                                containerColor = Color.Transparent,
                            ),
                        )
                    }
                    IconButton(onClick = { }) {
                        Icon(Icons.Outlined.Sort, null, tint = Cores.TextoFraco)
                    }
                }
            }
            // Rows follow a fixed order: error, empty notice, results, then spinner, so the
            // spinner sits below any results already loaded.
            error?.let { msg -> item { SearchError(msg) } }
            // The empty notice needs all three conditions, so it never shows during loading or
            // next to an error.
            if (!loading && error == null && results.isEmpty()) item { SearchEmpty() }
            // Only entries with the "w:" prefix are kept here, with the prefix removed; the full
            // `blocked` set is still passed separately.
            val blockedNames = blocked.filter { it.startsWith("w:") }.map { it.removePrefix("w:") }
            SearchResultItem(results, blockedNames, main, openChannel, openPlaylist, blocked, progress, subs)
            if (loading) item { SearchLoading() }
        }
    }
}

@Composable
private fun SearchError(msg: String) {
    // Centres an error icon above the message inside a full-width box with 32 dp of padding.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.ErrorOutline, null, tint = Cores.TextoFraco, modifier = Modifier.size(48.dp))
            Spacer(Modifier.height(8.dp))
            Text(msg, color = Cores.TextoFraco, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun SearchEmpty() {
    // Fixed text shown when a finished search returned nothing.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text("Sem resultados", color = Cores.TextoFraco)
    }
}

@Composable
private fun SearchLoading() {
    // Small spinner in the accent colour, added as the last row while `loading` is true.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Cores.Acento, strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
    }
}
