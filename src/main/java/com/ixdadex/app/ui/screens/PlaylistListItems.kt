package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixdadex.app.data.PlaylistRef
import com.ixdadex.app.ui.MainViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Passes all ten arguments to playlistListItems in declared order. Several share a type, such as
 * MutableState<Boolean>, so a swapped argument still compiles.
 */
internal fun PlaylistListItems(
    onBack: () -> Unit,
    dialogOpen: MutableState<Boolean>,
    main: MainViewModel,
    pendingDelete: MutableState<Pair<String, Int>?>,
    scope: CoroutineScope,
    renameText: MutableState<String>,
    playlist: PlaylistRef,
    menuOpen: MutableState<Boolean>,
    selection: State<Pair<String, Int>?>,
    confirmOpen: MutableState<Boolean>,
): LazyListScope.() -> Unit = playlistListItems(
    onBack, dialogOpen, main, pendingDelete, scope, renameText, playlist,
    menuOpen, selection, confirmOpen,
)
