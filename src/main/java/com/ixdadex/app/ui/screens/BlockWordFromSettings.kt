package com.ixdadex.app.ui.screens

import com.ixdadex.app.ui.MainViewModel

/**
 * Passes the word as given; nothing here trims it or rejects an empty one.
 */
private suspend fun blockWordFromSettings(main: MainViewModel, w: String) {
    main.graph.library.blockWord(w)
}
