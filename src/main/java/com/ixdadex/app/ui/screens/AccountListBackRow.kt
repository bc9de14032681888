package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The title is fixed whatever the list holds.
 */
@Composable
internal fun channelsHeader(onBack: () -> Unit) { BackRow("Seus canais", onBack) }
