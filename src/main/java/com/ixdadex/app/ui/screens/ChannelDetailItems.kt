package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.ui.MainViewModel

/**
 * Forwards everything to channelDetailItems in the same order. sheetOpen and the two
 * MutableState<ChannelRef?> parameters share types, so misordering compiles silently.
 */
internal fun ChannelDetailItems(
    main: MainViewModel,
    channel: ChannelRef,
    onBack: () -> Unit,
    sheetOpen: MutableState<Boolean>,
    menuState: MutableState<ChannelRef?>,
    progress: State<Map<String, Float>>,
    query: MutableState<TextFieldValue>,
    loading: State<Boolean>,
    selected: MutableState<ChannelRef?>,
): LazyListScope.() -> Unit = channelDetailItems(
    main, channel, onBack, sheetOpen, menuState, progress, query, loading, selected,
)
