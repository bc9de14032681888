package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixdadex.app.ui.components.EmptyState

/**
 * The headline is fixed, and only the detail text varies.
 */
@Composable
internal fun accountError(detail: String) { EmptyState("Não carregou da conta", detail) }
