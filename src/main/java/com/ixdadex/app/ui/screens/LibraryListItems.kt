package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixdadex.app.data.Track
import com.ixdadex.app.ui.MainViewModel

/**
 * Forwards arguments to libraryListItems in order. dialogOpen and menuOpen are both
 * MutableState<Boolean>, so swapping them still compiles.
 */
internal fun LibraryListItems(
    main: MainViewModel,
    history: State<List<Track>>,
    onBack: () -> Unit,
    openList: (String) -> Unit,
    dialogOpen: MutableState<Boolean>,
    pending: MutableState<Pair<String, Int>?>,
    count: State<Int>,
    menuOpen: MutableState<Boolean>,
): LazyListScope.() -> Unit = libraryListItems(
    main, history, onBack, openList, dialogOpen, pending, count, menuOpen,
)
