/*
 * Callback that asks the view model to watch the one video it was built with.
 */
package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.Video
import com.ixdadex.app.ui.MainViewModel

internal class AccountListWatchVideo(private val main: MainViewModel, private val video: Video) : () -> Unit {
    override fun invoke() { main.watch(video) }
}
