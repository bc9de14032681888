package com.ixdadex.app.ui.screens

internal class RemoveWithFile(private val main: com.ixdadex.app.ui.MainViewModel, private val d: com.ixdadex.app.data.db.DownloadEntity) {
    /**
     * Suspends; the true flag is what separates this from RemoveWithoutFile.
     */
    suspend fun run() {
        main.graph.downloads.remove(d, true)
    }
}
