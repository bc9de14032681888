/*
 * Draws the back-row header of an account video list, titled by its kind.
 */
package com.ixdadex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

    /**
     * Any kind other than "history" or "later" gets the liked-videos title.
     */
    @Composable
    internal fun accountHeader(kind: String, onBack: () -> Unit) { BackRow(if (kind == "history") "Histórico" else if (kind == "later") "Assistir depois" else "Vídeos curtidos", onBack) }
