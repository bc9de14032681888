/*
 * Search filter choices, each paired with a fixed Portuguese display label.
 */
package com.ixdadex.app.data

enum class SearchKind(val label: String) {
    TUDO("Tudo"), VIDEOS("Vídeos"), CANAIS("Canais"), PLAYLISTS("Playlists")
}
