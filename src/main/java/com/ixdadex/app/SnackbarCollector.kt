package com.ixdadex.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message in the snackbar. */
class SnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * Suspends until the snackbar is dismissed, so messages are shown one at a time in emit order.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
