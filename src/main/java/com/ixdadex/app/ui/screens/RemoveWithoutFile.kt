package com.ixdadex.app.ui.screens

internal class RemoveWithoutFile(private val main: com.ixdadex.app.ui.MainViewModel, private val d: com.ixdadex.app.data.db.DownloadEntity) {
    /**
     * Same call the row's delete handler makes for unfinished downloads.
     */
    suspend fun run() {
        main.graph.downloads.remove(d, false)
    }
}
