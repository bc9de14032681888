package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

import com.ixdadex.app.data.ChannelRef
import com.ixdadex.app.ui.MainViewModel

/**
 * Returns channelListItems' LazyListScope builder, passing every argument through unchanged and in
 * the same order.
 */
internal fun ChannelListItems(
    onSelect: (ChannelRef) -> Unit,
    query: State<TextFieldValue>,
    main: MainViewModel,
    loading: State<Boolean>,
    items: State<List<ChannelRef>>,
    progress: State<Map<String, Float>>,
    keyOf: (Any) -> Any?,
): LazyListScope.() -> Unit = channelListItems(onSelect, query, main, loading, items, progress, keyOf)
